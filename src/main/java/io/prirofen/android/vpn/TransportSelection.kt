/*
 * Restores a saved transport choice within the available set, and picks a server for a manual
 * transport switch, preferring the active one while an automatic connection is up.
 */
package io.prirofen.android.vpn

internal fun restoreTransportSelection(
    saved: String?,
    fallback: VpnTransport,
    available: Set<VpnTransport>,
): VpnTransport {
    require(available.isNotEmpty())
    // Saved name first, then fallback, then the first available entry in declaration order.
    return VpnTransport.entries.firstOrNull { it.name == saved && it in available }
        ?: fallback.takeIf { it in available }
        ?: VpnTransport.entries.first { it in available }
}

internal fun serverForManualTransport(
    state: VpnState,
    selectedServer: String?,
): String? {
    val automaticConnection = state.connectionMode == VpnConnectionMode.AUTO &&
        state.status == VpnStatus.CONNECTED
    return if (automaticConnection) state.activeServerId ?: selectedServer else selectedServer
}
