/*
 * Builds the account, connection and protocol settings pages and routes their clicks through
 * shared selection rules. Transport choices pass through selectTransport, and selectAutomatic
 * applies the same pattern to automatic mode. Both call the supplied callback only when selection
 * is enabled and the choice would change something, and while the VPN is connected they write into
 * the caller-owned pendingTransport or automaticConnectPending state instead. The pages only set
 * these MutableState holders and confirmLogout, and acting on them is left to whoever owns them.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import java.util.Locale

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTransport(pendingTransport: MutableState<VpnTransport?>): VpnTransport? {
    return pendingTransport.value
}

private fun writeTransport(pendingTransport: MutableState<VpnTransport?>, transport: VpnTransport) {
    pendingTransport.value = transport
}

/**
 * Goes ahead only when selection is enabled, the transport is available and it is not already the
 * manual selection. For example, tapping the selected protocol in MANUAL mode does nothing, but
 * the same tap in AUTO mode proceeds. Past those checks, a state that is not connected calls
 * onSelect directly.
 */
private fun selectTransport(
    selectionEnabled: Boolean,
    availableTransports: Set<VpnTransport>,
    vpnState: VpnState,
    onSelect: (VpnTransport) -> Unit,
    pendingTransport: MutableState<VpnTransport?>,
    transport: VpnTransport,
) {
    if (selectionEnabled && transport in availableTransports &&
        (vpnState.connectionMode != VpnConnectionMode.MANUAL || vpnState.selectedTransport != transport)
    ) {
        // While connected the choice is held back instead of being applied right away.
        if (vpnState.status == VpnStatus.CONNECTED) {
            // While connected, the choice goes into pendingTransport and onSelect is not
            // called.
            writeTransport(pendingTransport, transport)
            return
        }
        onSelect.invoke(transport)
    }
}

/**
 * Does nothing when selection is disabled or the mode is already AUTO, so repeated taps do not
 * resend the mode change. Otherwise it either raises the pending flag or calls onModeChange with
 * AUTO at once.
 */
internal fun selectAutomatic(
    selectionEnabled: Boolean,
    vpnState: VpnState,
    onModeChange: (VpnConnectionMode) -> Unit,
    automaticConnectPending: MutableState<Boolean>,
) {
    if (selectionEnabled && vpnState.connectionMode != VpnConnectionMode.AUTO) {
        // While connected the switch to automatic mode is held back instead of being applied right away.
        if (vpnState.status == VpnStatus.CONNECTED) {
            writeFlag(automaticConnectPending, true)
            return
        }
        onModeChange.invoke(VpnConnectionMode.AUTO)
    }
}

@Composable
internal fun ColumnScope.settingsAccountPage(
    vpnState: VpnState,
    accessState: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onOpenTariffs: () -> Unit,
    confirmLogout: MutableState<Boolean>,
) {
    // The button does not log out itself; it only raises confirmLogout, so the actual logout
    // depends on whoever observes that state.
    val onLogout = remember(confirmLogout) { { writeFlag(confirmLogout, true) } }
    SettingsAccountContent(vpnState, accessState, onLogin, onCancelLogin, onActivate, onOpenTariffs, onLogout)
}

@Composable
internal fun ColumnScope.settingsConnectionPage(
    vpnState: VpnState,
    accessState: AccessState,
    availableTransports: Set<VpnTransport>,
    selectionEnabled: Boolean,
    canChange: Boolean,
    onModeChange: (VpnConnectionMode) -> Unit,
    onTransportSelect: (VpnTransport) -> Unit,
    onNavigate: (GramSettingsRoute) -> Unit,
    onOpenServers: () -> Unit,
    automaticConnectPending: MutableState<Boolean>,
    pendingTransport: MutableState<VpnTransport?>,
) {
    val onSelectAutomatic = remember(selectionEnabled, vpnState, onModeChange) {
        GramSettingsSelectAutomatic(selectionEnabled, vpnState, onModeChange, automaticConnectPending)
    }
    // Switching to manual mode needs a concrete transport. For example, if the VPN is connected
    // over a transport that is still available, that one is used. If it is not available, or the
    // VPN is not connected, the selected transport is used when available. Otherwise the first
    // available entry in VpnTransport declaration order is used.
    val onSelectManual = remember(vpnState, availableTransports, selectionEnabled, onTransportSelect) {
        {
            // Prefer the transport in use, then the selected one, then the first available one.
            val transport = vpnState.activeTransport
                .takeIf { vpnState.status == VpnStatus.CONNECTED }
                ?.takeIf { it in availableTransports }
                ?: vpnState.selectedTransport.takeIf { it in availableTransports }
                ?: VpnTransport.entries.firstOrNull { it in availableTransports }
            // Acts only when leaving a non-manual mode. If nothing is available, transport is null
            // and the tap is ignored.
            if (vpnState.connectionMode != VpnConnectionMode.MANUAL && transport != null) {
                selectTransport(
                    selectionEnabled,
                    availableTransports,
                    vpnState,
                    onTransportSelect,
                    pendingTransport,
                    transport,
                )
            }
        }
    }
    val onOpenProtocols = remember(onNavigate) { { onNavigate.invoke(GramSettingsRoute.PROTOCOL) } }
    SettingsConnectionContent(
        vpnState,
        accessState,
        availableTransports,
        selectionEnabled,
        canChange,
        onSelectAutomatic,
        onSelectManual,
        onOpenProtocols,
        onOpenServers,
    )
}

@Composable
internal fun ColumnScope.settingsProtocolPage(
    availableTransports: Set<VpnTransport>,
    vpnState: VpnState,
    accessState: AccessState,
    canChange: Boolean,
    selectionEnabled: Boolean,
    onTransportSelect: (VpnTransport) -> Unit,
    pendingTransport: MutableState<VpnTransport?>,
) {
    val phrase = "Ручной выбор протокола отключает автоматический режим."
    SettingsNote(phrase)
    // With an empty set no rows are drawn, and a note takes the place of the list.
    if (availableTransports.isEmpty()) {
        SettingsNote("Для текущего доступа нет доступных протоколов. Проверьте доступ или выберите другой сервер.", true)
    } else {
        val selectableGroup = Modifier.selectableGroup()
        SettingsGroup(modifier = selectableGroup) {
            // Rows follow VpnTransport declaration order rather than the set's iteration order,
            // and a divider goes before every row except the first.
            VpnTransport.entries.filter { it in availableTransports }.forEachIndexed { index, protocol ->
                if (index > 0) {
                    SettingsDivider()
                }
                val title = settingsTitle(protocol)
                val description = settingsDescription(protocol)
                // A row is marked only for an explicit manual choice, so in AUTO mode no row is
                // marked even though a transport is selected or in use.
                val manual = vpnState.connectionMode == VpnConnectionMode.MANUAL && vpnState.selectedTransport == protocol
                val protocolName = protocol.name.lowercase(Locale.ROOT)
                val tag = "settings-protocol-$protocolName"
                // Each row remembers its own handler, keyed on the protocol and the state it
                // reads. A new vpnState therefore yields a handler that checks the current mode
                // and connection status.
                val onClick = remember(selectionEnabled, availableTransports, vpnState, onTransportSelect, protocol) {
                    {
                        selectTransport(
                            selectionEnabled,
                            availableTransports,
                            vpnState,
                            onTransportSelect,
                            pendingTransport,
                            protocol,
                        )
                    }
                }
                SettingsChoiceRow(title, description, manual, selectionEnabled, tag, onClick)
            }
        }
    }
    val phrase2 = "Показаны протоколы, доступные для выбранного сервера или импортированного профиля."
    SettingsNote(phrase2)
    // The page ends with the restriction notice, built from vpnState, accessState and canChange.
    SettingsConnectionRestriction(vpnState, accessState, canChange)
}
