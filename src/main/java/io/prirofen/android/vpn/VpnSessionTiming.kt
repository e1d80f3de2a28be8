/*
 * Derives the session start time from the status change, ignoring whatever start time the proposed
 * state carries.
 */
package io.prirofen.android.vpn

fun normalizeVpnSessionTiming(
    previous: VpnState,
    proposed: VpnState,
    nowElapsedRealtime: Long,
): VpnState {
    // The start time survives only while the session stays connecting or connected.
    val carriedTimestamp = previous.startedAtElapsedRealtime
        .takeIf { previous.status == VpnStatus.CONNECTED || previous.status == VpnStatus.CONNECTING }
    // Example: DISCONNECTED to CONNECTING gives null. CONNECTING to CONNECTED at time 5000 stamps
    // 5000. A later CONNECTED to CONNECTING keeps 5000.
    val timestamp = when (proposed.status) {
        VpnStatus.CONNECTED -> carriedTimestamp ?: nowElapsedRealtime
        VpnStatus.CONNECTING -> carriedTimestamp
        VpnStatus.DISCONNECTED,
        VpnStatus.DISCONNECTING,
        VpnStatus.ERROR -> null
    }
    return proposed.copy(startedAtElapsedRealtime = timestamp)
}
