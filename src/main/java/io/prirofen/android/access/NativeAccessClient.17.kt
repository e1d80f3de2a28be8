package io.prirofen.android.access

import android.content.Context
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient(
    private var transport: NativeControlTransport,
    private val vpn: NativeAccessVpn,
    private val scope: CoroutineScope,
    private val operations: AccessSessionOperations,
) {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private val lock = Mutex()
    private val mutable = MutableStateFlow(AccessState())
    val state: StateFlow<AccessState> = mutable
    private var data = JSONObject()
    private var confirmedProfileAuthority: String? = null

    private fun restoreOfflineBypass() {
        val currentBypassAuthority = connectionAuthority()
        // The cached bypass is restored only when it matches the current connection authority.
        if (!cachedBypassAccess(data, currentBypassAuthority)) return
        confirmedProfileAuthority = currentBypassAuthority
        updateMetadata(accountConfirmed = true)
    }

    private fun accountValidationFailed() {
        // Only a signed-in user who cannot yet open the app is asked to retry.
        if (state.value.signedIn && !state.value.canOpenApplication) {
            mutable.value = mutable.value.copy(
                accountAccessStatus = AccountAccessStatus.RETRY_REQUIRED,
            )
        }
    }

    private suspend fun selectLocked(id: String, selectedTransport: VpnTransport) {
        val array = data.optJSONArray("servers") ?: throw NativeAccessException("no_access", "Добавьте доступ.")
        var profile: JSONObject? = null
        for (i in 0 until array.length()) if (array.getJSONObject(i).getString("id") == id) profile = array.getJSONObject(i)
        val selected = profile ?: throw NativeAccessException("no_server", "Сервер недоступен.")
        val serverState = state.value.servers.first { it.id == id }
        if (!serverState.protocols.contains(selectedTransport)) {
            throw NativeAccessException("protocol_unavailable", "На этом сервере выбранный протокол недоступен.")
        }
        if (serverState.readiness != "ready") {
            throw NativeAccessException("no_server", "Сервер временно недоступен. Выберите другой сервер.")
        }
        val managedText = selected.getJSONObject("profile").toString()
        val managedFingerprint = managedProfileFingerprint(id, serverState.name, managedText, selectedTransport)
        // The same profile is already applied with this transport.
        if (data.optString("managed_profile_fingerprint") == managedFingerprint &&
            data.optString("selected_server") == id &&
            vpn.state.profileName == serverState.name &&
            vpn.state.selectedTransport == selectedTransport
        ) return
        // Applied before anything is persisted, so a failed apply leaves the stored selection and
        // fingerprint unchanged.
        vpn.managedProfile(context, serverState.name, managedText, selectedTransport).getOrThrow()
        data.put("selected_server", id)
        data.put("managed_profile_fingerprint", managedFingerprint)
        store.save(data)
        updateMetadata()
    }

    fun selectServer(id: String) {
        // Captured before launching so a selection queued behind the lock is dropped if a newer
        // connection intent arrives meanwhile.
        val intentVersion = vpn.connectionIntentVersion
        operations.launch {
        lock.withLock {
            if (intentVersion != vpn.connectionIntentVersion) return@launch
            mutable.value = mutable.value.copy(busy = true)
            try {
                val serverState = state.value.servers.firstOrNull {
                    it.id == id && it.readiness == "ready" && it.protocols.isNotEmpty()
                } ?: throw NativeAccessException("no_server", "Сервер временно недоступен. Выберите другой сервер.")
                // In automatic mode the active transport wins, then the selected one; otherwise the server's first protocol.
                val selectedProtocol = if (vpn.state.connectionMode == VpnConnectionMode.AUTO) {
                    vpn.state.activeTransport?.takeIf { it in serverState.protocols }
                        ?: vpn.state.selectedTransport.takeIf { it in serverState.protocols }
                } else {
                    vpn.state.selectedTransport.takeIf { it in serverState.protocols }
                } ?: serverState.protocols.first()
                val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                val routeVersion = disconnectAndWait()
                // Picking a server by hand switches to manual mode, saved before the VPN is told.
                data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                store.save(data)
                vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                selectLocked(id, selectedProtocol)
                // Reconnects only if the tunnel was up before and no other connection intent
                // replaced the one returned by disconnectAndWait.
                if (wasConnected && routeVersion == vpn.connectionIntentVersion) {
                    vpn.connect(context)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is never shown as a selection error.
                throw error
            } catch (error: Exception) {
                // A cancelled coroutine leaves the state untouched instead of publishing an error.
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(busy = false, error = safeMessage(error))
            } finally {
                // The busy flag is cleared only by a coroutine that is still active.
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
        }
    }

}
