/*
 * A connection key with optional latency in milliseconds and load percent.
 */
package io.prirofen.android.vpn

data class RankedAutoRoute(
    val key: ConnectionKey,
    val latencyMillis: Long?,
    val loadPercent: Int?
)
