/*
 * Switches the VPN connection mode for one connection intent, saves the choice and, when moving to
 * AUTO while connected, reconnects. The intent version is checked before and inside the client
 * lock, so a newer intent turns a stale request into a no-op. The busy flag brackets the change,
 * and failures other than cancellation become a user message.
 */
package io.prirofen.android.access

import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnStatus
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal suspend fun NativeAccessClient.runSelectConnectionMode(
    intent: Long,
    connectionMode: VpnConnectionMode
) {
    if (intent != vpn.connectionIntentVersion) return
    // Hints are refreshed outside the lock, and only when switching into AUTO from another mode.
    if (connectionMode == VpnConnectionMode.AUTO &&
        vpn.state.connectionMode != connectionMode
    ) refreshAutoSelectionHints()
    lock.withLock {
            if (intent != vpn.connectionIntentVersion) return@withLock
            // A switch asked for mid-transition is dropped, not queued.
            if (vpn.state.status in setOf(VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) return@withLock
            // For an unchanged mode, only the stored copy is synced, with no reconnect.
            if (vpn.state.connectionMode == connectionMode) {
                if (data.optString("connection_mode") != connectionMode.name) {
                    data.put("connection_mode", connectionMode.name)
                    store.save(data)
                }
                return@withLock
            }
            mutable.value = mutable.value.copy(busy = true)
            try {
                val reconnect = connectionMode == VpnConnectionMode.AUTO &&
                    vpn.state.status == VpnStatus.CONNECTED
                // The intent returned by disconnectAndWait replaces the caller's intent, so a
                // newer intent during the disconnect skips saving and applying.
                val intended = if (reconnect) disconnectAndWait() else intent
                if (intended == vpn.connectionIntentVersion) {
                    data.put("connection_mode", connectionMode.name)
                    store.save(data)
                    vpn.selectConnectionMode(connectionMode)
                    publishConnectionRegistry()
                    if (reconnect && intended == vpn.connectionIntentVersion) {
                        vpn.connect(context)
                    }
                }
            } catch (failure: CancellationException) {
                // Rethrown so cancellation is not turned into a message.
                throw failure
            } catch (failure: Exception) {
                coroutineContext.ensureActive()
                mutable.value = mutable.value.copy(message = safeMessage(failure))
            } finally {
                // Clear the busy flag only while the coroutine is still active.
                if (coroutineContext.isActive) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
}
