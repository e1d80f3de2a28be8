/*
 * Holds one immutable snapshot of the VPN connection; as a data class it is changed by copy with
 * new field values. Every field has a default, so an empty constructor gives a disconnected state,
 * STARTING phase, AUTO mode, zero traffic and no error.
 */
package io.prirofen.android.vpn

/**
 * availableTransports defaults to the transport entries that pass automaticEligible.
 */
data class VpnState(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val profileName: String? = null,
    val selectedTransport: VpnTransport = VpnTransport.XHTTP,
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val errorMessage: String? = null,
    val connectionPhase: VpnConnectionPhase = VpnConnectionPhase.STARTING,
    val serverName: String? = null,
    val availableTransports: Set<VpnTransport> = VpnTransport.entries.filter(VpnTransport::automaticEligible).toSet(),
    val coreVersion: String = "26.10.10",
    val startedAtElapsedRealtime: Long? = null,
    val connectionMode: VpnConnectionMode = VpnConnectionMode.AUTO,
    val activeServerId: String? = null,
    val activeTransport: VpnTransport? = null,
    val autoSelecting: Boolean = false,
    val activeLatencyMs: Long? = null,
    val activeLoadPercent: Int? = null,
    val autoTestedRoutes: Int = 0,
    val attemptNumber: Int = 0,
    val attemptLimit: Int = 0,
    val systemAlwaysOn: Boolean? = null,
    val systemLockdown: Boolean? = null,
)
