/*
 * Packs a selectAutomatic call into a no-argument callback, holding whether configuration is
 * allowed, the VPN state, the mode handler and a pending flag.
 */
package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState

internal class GramSettingsSelectAutomatic(
    private val canConfigure: Boolean,
    private val state: VpnState,
    private val onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    private val pendingAutomatic: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // The pending flag goes in as the MutableState itself, so its live value is shared.
        selectAutomatic(
            selectionEnabled = canConfigure,
            vpnState = state,
            onModeChange = onSelectConnectionMode,
            automaticConnectPending = pendingAutomatic
        )
    }
}
