package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState

/**
 * Passes the values captured at construction to selectAutomatic; a newer VpnState needs a new
 * instance.
 */
private class GramSettingsSelectAutomatic(
    private val canConfigure: Boolean,
    private val state: VpnState,
    private val onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    private val pendingAutomatic: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        selectAutomatic(
            canConfigure = canConfigure,
            state = state,
            onSelectConnectionMode = onSelectConnectionMode,
            pendingAutomatic = pendingAutomatic
        )
    }
}
