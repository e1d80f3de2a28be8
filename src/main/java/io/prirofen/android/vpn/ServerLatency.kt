/*
 * Latency status with optional milliseconds; defaults to UNKNOWN with no value.
 */
package io.prirofen.android.vpn

data class ServerLatency(
    val status: ServerLatencyStatus = ServerLatencyStatus.UNKNOWN,
    val latencyMs: Long? = null,
)
