package io.prirofen.android.access

import android.content.Context
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.android.vpn.serverForManualTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

open class NativeAccessClient {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private var transport: NativeControlTransport
    private val vpn: NativeAccessVpn
    private val mutable: MutableStateFlow<AccessState>
    private var data = JSONObject()
    private val scope: CoroutineScope
    private val operations: AccessSessionOperations
    private val lock = Mutex()

    fun selectTransport(value: VpnTransport) {
        // Captured before launching, so intents issued while this job waits for the lock make it
        // skip.
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch {
            lock.withLock {
                // A newer connection intent supersedes this selection.
                if (connectionIntentVersion != vpn.connectionIntentVersion) return@withLock
                val runtimeServer = serverForManualTransport(vpn.state, state.value.selectedServer)
                // Without a runtime server the transport is switched only if currently available;
                // otherwise nothing happens.
                if (runtimeServer == null) {
                    if (value in vpn.state.availableTransports) {
                        mutable.value = mutable.value.copy(busy = true)
                        try {
                            val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                            val disconnectVersion = disconnectAndWait()
                            // Manual mode is persisted before it is applied to the VPN.
                            data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                            store.save(data)
                            vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                            vpn.selectTransport(value)
                            // Reconnect only if the tunnel was up before and no newer connect or
                            // disconnect intent arrived after disconnectAndWait returned its
                            // version.
                            if (wasConnected && disconnectVersion == vpn.connectionIntentVersion) {
                                vpn.connect(context)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so it is never shown as a connect error.
                            throw e
                        } catch (e: Exception) {
                            // If the job was cancelled while failing, this throws instead of
                            // reporting the error.
                            currentCoroutineContext().ensureActive()
                            mutable.value = mutable.value.copy(connectError = safeMessage(e))
                        } finally {
                            // A cancelled job leaves busy untouched rather than clearing it.
                            if (currentCoroutineContext().isActive) {
                                mutable.value = mutable.value.copy(busy = false)
                            }
                        }
                    }
                } else if (state.value.servers.none { it.id == runtimeServer && it.readiness == "ready" }) {
                    mutable.value = mutable.value.copy(
                        connectError = "Выбранный сервер временно недоступен. Выберите другой сервер.",
                    )
                } else {
                    mutable.value = mutable.value.copy(busy = true)
                    try {
                        val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                        val disconnectVersion = disconnectAndWait()
                        data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                        store.save(data)
                        vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                        selectLocked(runtimeServer, value)
                        if (wasConnected && disconnectVersion == vpn.connectionIntentVersion) {
                            vpn.connect(context)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        currentCoroutineContext().ensureActive()
                        mutable.value = mutable.value.copy(connectError = safeMessage(e))
                    } finally {
                        if (currentCoroutineContext().isActive) {
                            mutable.value = mutable.value.copy(busy = false)
                        }
                    }
                }
            }
        }
    }

    fun logout() {
        // A missing or blank token becomes null, so no server-side logout is sent.
        val token = data.optString("access_token").ifBlank { null }
        operations.logout(
            {
                eraseLocal()
            },
            {
                if (token != null) transport.logout(token)
            },
        )
    }

    /**
     * Only NativeAccessException messages reach the user; any other exception gets generic text.
     */
    private fun safeMessage(error: Exception): String = when (error) {
        is NativeAccessException -> error.message ?: "Не удалось выполнить действие."
        else -> "Не удалось подключить доступ. Проверьте ссылку и интернет."
    }

}
