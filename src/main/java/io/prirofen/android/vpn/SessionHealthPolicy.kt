package io.prirofen.android.vpn

/** Debounces health failures until two consecutive failures are observed. */
internal class SessionHealthPolicy {
    var consecutiveFailures = 0
        private set

    fun confirmed() {
        consecutiveFailures = 0
    }

    fun failed(): Boolean {
        consecutiveFailures += 1
        // Returns true on the second failure in a row and on every later one until confirmed() is
        // called.
        return consecutiveFailures >= 2
    }
}
