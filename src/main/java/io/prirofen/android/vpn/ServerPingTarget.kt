/*
 * Holds an id with the address and port of one endpoint.
 */
package io.prirofen.android.vpn

data class ServerPingTarget(
    val id: String,
    val address: String,
    val port: Int,
)
