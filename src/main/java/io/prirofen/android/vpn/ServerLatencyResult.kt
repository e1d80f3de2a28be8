/*
 * Reduces latency samples to one result: samples from 1 to 2000 ms are averaged, and none left
 * means UNREACHABLE.
 */
package io.prirofen.android.vpn

const val SERVER_LATENCY_TTL_MS = 30_000L

fun serverLatencyResult(samples: List<Long>): ServerLatency {
    val valid = samples.filter { it in 1L..2_000L }
    return if (valid.isEmpty()) ServerLatency(ServerLatencyStatus.UNREACHABLE)
    else ServerLatency(ServerLatencyStatus.AVAILABLE, valid.average().toLong().coerceAtLeast(1))
}
