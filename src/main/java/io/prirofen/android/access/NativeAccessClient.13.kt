package io.prirofen.android.access

import android.content.Context
import android.net.Uri
import io.prirofen.android.vpn.VpnStatus
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private val operations = AccessSessionOperations()
    private val lock = Mutex()
    private var data = JSONObject()
    private var initialized = false
    private var loginJob: Job? = null
    private var activeLoginRequestId: String? = null
    private var browserResumeJob: Job? = null
    private val mutable = MutableStateFlow(AccessState())
    val state: StateFlow<AccessState> = mutable
    private val vpn = NativeAccessVpn()

    fun cancelLogin() {
        if (!initialized) return
        activeLoginRequestId = null
        loginJob?.cancel()
        browserResumeJob?.cancel()
        listOf(
            "login_request",
            "purchase_login",
            "application_login",
            "application_skip_activation",
        ).forEach(data::remove)
        // A failed save leaves the cancelled login keys on disk, so renewalActivationPending stays
        // true and the provider is kept, letting the user retry the cancellation.
        val saved = runCatching { store.save(data) }.isSuccess
        mutable.value = mutable.value.copy(
            authInProgress = false,
            renewalActivationPending = !saved,
            message = null,
            error = if (saved) null else "Не удалось сохранить отмену входа. Не завершайте приложение и повторите попытку.",
            loginProvider = if (saved) null else mutable.value.loginProvider,
        )
    }



    private suspend fun disconnectAndWait(): Long {
        // An idle tunnel needs no disconnect, so the current intent version is returned at once.
        if (vpn.state.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) {
            return vpn.connectionIntentVersion
        }
        vpn.disconnect(context)
        val version = vpn.connectionIntentVersion
        // Polls at most 60 times at 100 ms, so about 6 seconds, before reporting vpn_busy. The
        // version returned is the one read right after disconnect was requested.
        repeat(60) {
            if (vpn.state.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) {
                return version
            }
            delay(100)
        }
        throw NativeAccessException("vpn_busy", "Дождитесь отключения VPN.")
    }


    private fun clearDevice() {
        // Local device data is cleared even if the profile could not be removed; the failure is reported afterwards.
        val forgotten = runCatching { vpn.forgetProfile(context) }
        listOf(
            "device_token", "device_id", "device_mode", "device_access_expires_at",
            "servers", "availability", "managed_profile_fingerprint", "selected_server", "expires_at", "preferred_server", "preferred_transport", "subscription_blocked", "renewal",
        ).forEach(data::remove)
        store.save(data)
        updateMetadata()
        if (forgotten.isFailure) {
            throw NativeAccessException(
                "cleanup_failed",
                "Не удалось завершить отключение. Закройте приложение и повторите выход.",
            )
        }
    }

    suspend fun importProfile(importContext: Context, uri: Uri): Result<Unit> = operations.run {
        // Holding the lock keeps the import and the key removal below from interleaving with other
        // changes to data.
        lock.withLock {
            val result = vpn.importProfile(importContext, uri)
            // If the caller was cancelled during the import, this throws before any local device
            // data is cleared.
            coroutineContext.ensureActive()
            // A failed import leaves the stored data and state untouched and is returned as is.
            if (result.isSuccess) {
                loginJob?.cancel()
                loginJob = null
                browserResumeJob?.cancel()
                mutable.value = mutable.value.copy(
                    renewalActivationPending = false,
                    message = null,
                )
                listOf(
                    "device_token", "device_id", "device_mode", "device_access_expires_at",
                    "servers", "availability", "managed_profile_fingerprint", "selected_server", "preferred_server",
                    "preferred_transport", "subscription_blocked", "renewal",
                    "login_request", "application_login", "application_skip_activation",
                ).forEach(data::remove)
                store.save(data)
                updateMetadata()
            }
            result
        }
    }


}
