/*
 * Pairs an optional server id with a set of transports for it.
 */
package io.prirofen.android.vpn

internal data class ConnectionOption(val serverId: String?, val transports: Set<VpnTransport>)
