package io.prirofen.android.access

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

private class NativeAccessClientInitializeLoop(
    private val restoreOnly: Boolean,
    private val client: NativeAccessClient,
) {
    suspend fun run(scope: CoroutineScope) {
        // On restore, the first poll waits one full interval instead of syncing at once.
        if (restoreOnly) delay(client.syncIntervalMillis)
        while (scope.isActive) {
            when {
                // Sync runs only when shouldPollNativeAccess allows it; the delay below still runs
                // on every pass.
                shouldPollNativeAccess(client.foreground, client.vpn.state.status) -> {
                    try {
                        client.sync()
                    } catch (error: CancellationException) {
                        currentCoroutineContext().ensureActive()
                        // A cancelled sync alone must not end polling; only the
                        // cancellation of this coroutine is rethrown.
                    }
                }
            }

            delay(client.syncIntervalMillis)
        }
    }
}
