package io.prirofen.android.access

import io.prirofen.android.vpn.VpnTransport

/**
 * readiness is "ready", "preparing" or "unavailable". The load fields are null unless the server
 * sent a fresh measurement, and unavailableReason is kept only for "capacity".
 */
data class ServerChoice(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val protocols: Set<VpnTransport>,
    val readiness: String,
    val loadPercent: Int?,
    val loadObservedAtEpochMillis: Long?,
    val loadValidUntilEpochMillis: Long?,
    val unavailableReason: String?,
)
