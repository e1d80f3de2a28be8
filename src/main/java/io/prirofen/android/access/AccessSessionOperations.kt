/*
 * Runs coroutine work for the current access session inside a replaceable supervisor scope, so
 * replacing the session or logging out cancels everything started under the old one. Work started
 * with run is counted while it is awaited, and isBlocking reports that count. Logout first swaps
 * the scope and clears local state, then revokes remotely in the new scope, ignoring any failure
 * except cancellation.
 */
package io.prirofen.android.access

import kotlin.coroutines.CoroutineContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

class AccessSessionOperations(private val context: CoroutineContext) {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings. The scope is a var
     * because replaceSession swaps it.
     */
    private var scope = CoroutineScope(context + SupervisorJob())
    private val running = AtomicInteger()

    /**
     * True while a [run] operation is in flight; the caller waits for it, so it blocks.
     */
    val isBlocking: Boolean get() = running.get() > 0

    fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        return scope.launch(block = block)
    }

    suspend fun <T> run(block: suspend () -> T): T {
        // Throws at once if the caller is already cancelled, before any work starts or is counted.
        coroutineContext.ensureActive()
        val operation = scope.async { block() }
        running.incrementAndGet()
        return try {
            operation.await()
        } finally {
            running.decrementAndGet()
            // The operation runs in the session scope, not the caller's, so it is cancelled here
            // only if the caller itself was cancelled while waiting.
            if (!coroutineContext.isActive) {
                operation.cancel()
            }
        }
    }

    fun replaceSession(replaceLocal: () -> Unit) {
        // Cancelling before the new scope is created ensures no old-session job outlives the local
        // state replacement.
        scope.cancel()
        scope = CoroutineScope(context + SupervisorJob())
        replaceLocal()
    }

    fun close() {
        scope.cancel()
    }

    fun logout(
        clearLocal: () -> Unit,
        revokeRemote: suspend () -> Unit,
    ) {
        replaceSession(clearLocal)
        scope.launch {
            try {
                revokeRemote()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Failures of remote revocation are ignored; local state is already cleared.
            }
        }
    }
}
