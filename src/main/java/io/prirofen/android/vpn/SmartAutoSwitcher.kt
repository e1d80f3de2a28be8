package io.prirofen.android.vpn

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Switches from the current route to a candidate route.
 *
 * The candidate is selected and then validated; if either step fails, the current route is
 * selected again and revalidated. Every step re-checks that this switch is still the current one
 * and returns [SmartAutoSwitchOutcome.OBSOLETE] otherwise.
 */
internal suspend fun switchAutoRoute(
    current: ConnectionKey,
    candidate: ConnectionKey,
    isCurrent: () -> Boolean,
    select: suspend (ConnectionKey) -> Boolean,
    validate: suspend (ConnectionKey) -> Boolean,
): SmartAutoSwitchOutcome {
    if (!stillCurrent(isCurrent)) return SmartAutoSwitchOutcome.OBSOLETE
    // Same key: nothing is selected or validated, and the route counts as restored.
    if (current == candidate) return SmartAutoSwitchOutcome.RESTORED

    val candidateSelected = attempt { select(candidate) }
    // Rechecked after every suspending step, because the switch may stop being current while it
    // runs.
    if (!stillCurrent(isCurrent)) return SmartAutoSwitchOutcome.OBSOLETE
    if (candidateSelected) {
        val candidateValidated = attempt { validate(candidate) }
        if (!stillCurrent(isCurrent)) return SmartAutoSwitchOutcome.OBSOLETE
        if (candidateValidated) return SmartAutoSwitchOutcome.SWITCHED
    }

    // Candidate failed: roll back to the current route.
    val restored = attempt { select(current) }
    if (!stillCurrent(isCurrent)) return SmartAutoSwitchOutcome.OBSOLETE
    // A failed rollback select skips revalidation.
    if (!restored) return SmartAutoSwitchOutcome.FAILED

    // Revalidate the restored current route.
    val restoredCurrentValidated = attempt { validate(current) }
    if (!stillCurrent(isCurrent)) return SmartAutoSwitchOutcome.OBSOLETE
    return if (restoredCurrentValidated) {
        SmartAutoSwitchOutcome.RESTORED
    } else {
        SmartAutoSwitchOutcome.FAILED
    }
}

private suspend fun stillCurrent(isCurrent: () -> Boolean): Boolean {
    // Throws if the coroutine was cancelled, so cancellation takes priority over the isCurrent
    // check.
    coroutineContext.ensureActive()
    return isCurrent()
}

private suspend fun attempt(block: suspend () -> Boolean): Boolean =
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        false
    }
