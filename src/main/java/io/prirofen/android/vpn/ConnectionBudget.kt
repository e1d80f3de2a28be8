/*
 * Limits a connection effort by a deadline (start plus duration) and by a fixed number of
 * attempts.
 */
package io.prirofen.android.vpn

internal class ConnectionBudget(
    startedAt: Long,
    private val duration: Long = CONNECTION_BUDGET_MS
) {
    private val deadline = startedAt + duration
    var remainingAttempts = MAX_CONNECTION_ATTEMPTS
        private set

    /**
     * Clamped at 0, so deadline 5000 and now 7000 give 0 and count as expired.
     */
    fun remaining(now: Long): Long = (deadline - now).coerceAtLeast(0)
    fun expired(now: Long): Boolean = remaining(now) == 0L
    fun takeAttempt(): Boolean {
        if (remainingAttempts == 0) return false
        remainingAttempts--
        return true
    }
}
