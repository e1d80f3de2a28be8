/*
 * Identifies a connection by an optional server id and a transport, compared by value.
 */
package io.prirofen.android.vpn

data class ConnectionKey(
    val serverId: String?,
    val transport: VpnTransport
)
