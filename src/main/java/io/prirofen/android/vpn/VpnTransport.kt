/*
 * Enumerates four transport choices; VpnState selects XHTTP by default.
 */
package io.prirofen.android.vpn

enum class VpnTransport {
    XHTTP,
    VLESS,
    HYSTERIA2,
    BYPASS
}
