/*
 * Turns cumulative per-core counters into running totals by adding only the growth since the last
 * reading of the same core generation. Reads, updates and reset all synchronize on the instance.
 */
package io.prirofen.android.vpn

/**
 * Accumulates per-core cumulative byte counters into one user-visible session
 * total. A counter reset begins a new contribution segment without subtracting
 * previously observed traffic.
 */
internal class SessionTrafficAccumulator {
    private var receivedTotal = 0L
    private var sentTotal = 0L
    private var generation: Long? = null
    private var previousReceived = 0L
    private var previousSent = 0L

    val receivedBytes: Long
        @Synchronized get() = receivedTotal

    val sentBytes: Long
        @Synchronized get() = sentTotal

    @Synchronized
    fun update(coreGeneration: Long, receivedBytes: Long, sentBytes: Long) {
        val activeGeneration = generation
        // Readings from a generation older than the active one are dropped, so a late report from
        // a replaced core adds nothing.
        if (activeGeneration != null && coreGeneration < activeGeneration) return
        // A new generation counts from zero: generation 5 reading 100 then 250 totals 250;
        // generation 6 reading 40 then makes it 290.
        if (activeGeneration == null || activeGeneration != coreGeneration) {
            generation = coreGeneration
            previousReceived = 0L
            previousSent = 0L
        }
        // Within one generation a lower reading is skipped and the higher previous value is kept.
        if (receivedBytes >= previousReceived) {
            receivedTotal = addSaturated(receivedTotal, receivedBytes - previousReceived)
            previousReceived = receivedBytes
        }
        if (sentBytes >= previousSent) {
            sentTotal = addSaturated(sentTotal, sentBytes - previousSent)
            previousSent = sentBytes
        }
    }

    @Synchronized
    fun reset() {
        receivedTotal = 0L
        sentTotal = 0L
        generation = null
        previousReceived = 0L
        previousSent = 0L
    }

    private fun addSaturated(total: Long, delta: Long): Long =
        if (delta > Long.MAX_VALUE - total) Long.MAX_VALUE else total + delta
}
