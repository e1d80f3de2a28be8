/*
 * Maps a measured server latency to a quality score from 0 to 4, where higher means faster.
 */
package io.prirofen.android.ui

import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.ServerLatencyStatus

fun serverLatencyQuality(latency: ServerLatency): Int {
    val milliseconds = latency.latencyMs
    // A status other than AVAILABLE, a missing value or a non-positive value scores 0.
    if (latency.status != ServerLatencyStatus.AVAILABLE || milliseconds == null || milliseconds <= 0L) {
        return 0
    }
    // Bands are checked from low to high, so 120 ms fails the 80 ms band, meets the 150 ms band,
    // and scores 3.
    return when {
        milliseconds <= 80L -> 4
        milliseconds <= 150L -> 3
        milliseconds <= 250L -> 2
        else -> 1
    }
}
