/*
 * Observes server latency while the activity is resumed, if the server list is visible and access
 * allows opening when run starts.
 */
package io.prirofen.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.ServerLatencyMonitor

class LatencyRepeatOnLifecycle(
    private val activity: MainActivity,
    private val serverListVisible: MutableState<Boolean>,
    private val access: State<AccessState>,
    private val latencyMonitor: ServerLatencyMonitor
) {
    suspend fun run() {
        if (!serverListVisible.value || !access.value.canOpenApplication) return
        // Suspends until destroyed, cancelling observation on leaving RESUMED and restarting it on
        // each resume.
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ServerLatencyObserver(latencyMonitor).observe()
        }
    }
}
