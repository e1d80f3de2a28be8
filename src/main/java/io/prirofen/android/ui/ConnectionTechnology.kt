/*
 * Maps a VPN transport and the imported-profile flag to a fixed text describing the protocol
 * stack; BYPASS is checked before the imported flag, and any transport not matched gets the
 * Hysteria 2 text.
 */
package io.prirofen.android.ui

import io.prirofen.android.vpn.VpnTransport

fun connectionTechnologyLabel(
    transport: VpnTransport,
    importedProfile: Boolean = false,
): String = when {
    transport == VpnTransport.BYPASS -> {
        "OpenFlux / relay.example / AES-256-GCM"
    }
    importedProfile -> {
        "${transport.name} / Импортированный профиль / Xray"
    }
    transport == VpnTransport.BYPASS -> {
        "OpenFlux / relay.example / AES-256-GCM"
    }
    transport == VpnTransport.XHTTP -> {
        "VLESS / XHTTP / REALITY / Xray"
    }
    transport == VpnTransport.VLESS -> {
        "VLESS / TCP / REALITY / XTLS Vision / Xray"
    }
    else -> {
        "Hysteria 2 / QUIC / UDP / TLS 1.3 / Salamander / BBR"
    }
}
