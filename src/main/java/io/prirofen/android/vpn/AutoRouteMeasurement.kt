/*
 * Holds one route's measured latency, null when unmeasured, plus its sample count.
 */
package io.prirofen.android.vpn

data class AutoRouteMeasurement(
    val key: ConnectionKey,
    val latencyMillis: Long?,
    val samples: Int = 0,
)
