/*
 * Kind of underlying network, with OTHER as the capabilities default.
 */
package io.prirofen.android.vpn

internal enum class UnderlyingNetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER,
}
