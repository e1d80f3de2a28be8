/*
 * Lists the five lifecycle states a VPN connection can report.
 */
package io.prirofen.android.vpn

enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
