/*
 * Tracks a grace window for one network and returns short retry delays until it passes.
 */
package io.prirofen.android.vpn

class MetadataRetryDeadline(private val graceMilliseconds: Long = 1_000) {
    var network: Long? = null
        private set
    private var deadline = 0L

    fun await(network: Long, nowElapsedRealtime: Long) {
        // Re-awaiting the same network keeps its first deadline.
        if (this.network != network) {
            this.network = network
            deadline = nowElapsedRealtime + graceMilliseconds
        }
    }

    fun expired(nowElapsedRealtime: Long): Boolean = network != null && nowElapsedRealtime >= deadline

    /**
     * With a grace of 1000 awaited at 5000, the delay is 100 at 5500, 30 at 5970 and 1000 from
     * 6000 on.
     */
    fun retryDelay(nowElapsedRealtime: Long): Long =
        if (expired(nowElapsedRealtime)) 1_000
        else (deadline - nowElapsedRealtime).coerceIn(1, 100)

    fun clear() {
        network = null
        deadline = 0L
    }
}
