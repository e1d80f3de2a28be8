package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState

@Composable
private fun SettingsPageContent(
    state: VpnState,
    access: AccessState,
    loggingIn: Boolean,
    loggingOut: Boolean,
    paymentInProgress: Boolean,
    onModeChange: (VpnConnectionMode) -> Unit,
    onTunnelSetup: () -> Unit,
    onLogin: () -> Unit,
    onImportLogin: () -> Unit,
    onLogout: () -> Unit,
    onCheckout: () -> Unit,
    onLoadServers: () -> Unit,
    tariffsReturnPage: MutableState<String>,
    tariffsVisible: MutableState<Boolean>,
    connectionReturnPage: MutableState<String>,
    connectionVisible: MutableState<Boolean>,
    systemVpnSettingsContent: (@Composable (onDismiss: () -> Unit) -> Unit)?,
    systemVpnSettingsVisible: MutableState<Boolean>,
    settingsRoute: MutableState<GramSettingsRoute>,
    settingsSubPath: MutableState<ArrayList<String>>,
    settingsVisible: MutableState<Boolean>,
    page: MutableState<String>,
    accountReturnPage: MutableState<String>,
    accountVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    onRouteRule: (String) -> Unit,
    onDeleteRoute: (String) -> Unit,
    deletingRouteCidr: String?,
    panelVisible: MutableState<Boolean>,
) {
    val openServers = {
        setPanelVisible(panelVisible, true)
    }
    val openTariffs = {
        setSettingsPage(tariffsReturnPage, GramPage.SETTINGS.key)
        setTariffsVisible(tariffsVisible, true)
    }
    val openConnection = {
        setActivePage(connectionReturnPage, GramPage.SETTINGS.key)
        setConnectionVisible(connectionVisible, true)
    }
    // The system VPN settings are only shown when there is content to show them with.
    val showSystemVpnSettings: () -> Unit = {
        if (systemVpnSettingsContent != null) {
            setSystemFlag(systemVpnSettingsVisible, true)
        }
    }
    val route = readSettingsRoute(settingsRoute)
    val setRoute = { value: GramSettingsRoute ->
        navigateSettings(settingsRoute, settingsSubPath, value)
    }
    val goBack = {
        backInSettings(settingsSubPath, settingsRoute, settingsVisible, page)
    }
    val openAccount = {
        setMainPage(accountReturnPage, GramPage.SETTINGS.key)
        setAccountVisible(accountVisible, true)
    }
    val openTariffsPage = {
        setSheetVisible(sheetVisible, true)
        setSubPage(page, GramPage.TARIFFS.key)
        Unit
    }
    GramSettingsPage(
        state = state,
        access = access,
        loggingIn = loggingIn,
        loggingOut = loggingOut,
        paymentInProgress = paymentInProgress,
        onModeChange = onModeChange,
        onTunnelSetup = onTunnelSetup,
        onLogin = onLogin,
        onImportLogin = onImportLogin,
        onLogout = onLogout,
        onShowServers = openServers,
        onCheckout = onCheckout,
        onLoadServers = onLoadServers,
        onTariffs = openTariffs,
        onConnection = openConnection,
        onSystemVpnSettings = showSystemVpnSettings,
        route = route,
        onNavigate = setRoute,
        onBack = goBack,
        onAccount = openAccount,
        onOpenTariffsPage = openTariffsPage,
        onRouteRule = onRouteRule,
        onDeleteRoute = onDeleteRoute,
        deletingRouteCidr = deletingRouteCidr,
    )
}

@Composable
private fun MainPageContent(
    state: VpnState,
    access: AccessState,
    loggingIn: Boolean,
    loggingOut: Boolean,
    paymentInProgress: Boolean,
    onLogin: () -> Unit,
    connectionReturnPage: MutableState<String>,
    connectionVisible: MutableState<Boolean>,
    onTunnelSetup: () -> Unit,
    onSelectServer: (String) -> Unit,
    onCheckout: () -> Unit,
    page: MutableState<String>,
    settingsRoute: MutableState<GramSettingsRoute>,
    settingsSubPath: MutableState<ArrayList<String>>,
    settingsVisible: MutableState<Boolean>,
    onLoadServers: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    accountReturnPage: MutableState<String>,
    accountVisible: MutableState<Boolean>,
    onLoadTariffs: () -> Unit,
    onModeChange: (VpnConnectionMode) -> Unit,
    tariffsReturnPage: MutableState<String>,
    tariffsVisible: MutableState<Boolean>,
    onSupport: () -> Unit,
    panelVisible: MutableState<Boolean>,
) {
    // With the system always-on VPN set, the connection page is shown instead of the tunnel setup.
    val openTunnelSetup: () -> Unit = {
        if (state.systemAlwaysOn == true) {
            // This runs only when systemAlwaysOn is exactly true. A null value takes the tunnel
            // setup path.
            setActivePage(connectionReturnPage, GramPage.MAIN.key)
            setConnectionVisible(connectionVisible, true)
        } else {
            onTunnelSetup()
        }
    }
    val openSettingsFromMain: () -> Unit = {
        when {
            // Branch order matters: a required renewal goes to checkout even if the subscription
            // is also blocked.
            access.renewalRequired -> onCheckout()
            access.subscriptionBlocked -> {
                setSubPage(page, GramPage.SETTINGS.key)
                setSettingsRoute(settingsRoute, GramSettingsRoute.ACCOUNT)
                // The sub-path is reset to an empty list so the route opens at its top level, not
                // at a previously visited sub-page.
                setSettingsPath(settingsSubPath, ArrayList())
                setRouteVisible(settingsVisible, true)
            }
            // Without a profile, an active subscription only needs servers loaded.
            state.profileName == null &&
                access.signedIn &&
                access.subscriptionStatus == "active" -> {
                onLoadServers()
            }
            // Any other known status (neither "active" nor "unknown") goes to the tariffs page
            // with the sheet hidden. An "unknown" status falls through to the panel.
            state.profileName == null &&
                access.signedIn &&
                access.subscriptionStatus != "unknown" -> {
                setSheetVisible(sheetVisible, false)
                setSubPage(page, GramPage.TARIFFS.key)
            }
            else -> setPanelVisible(panelVisible, true)
        }
    }
    val openSubscription = {
        setMainPage(accountReturnPage, GramPage.MAIN.key)
        setAccountVisible(accountVisible, true)
    }
    val openAutoRouting = {
        onModeChange(VpnConnectionMode.AUTO)
        Unit
    }
    val openTariffs = {
        onLoadTariffs()
        setSettingsPage(tariffsReturnPage, GramPage.MAIN.key)
        setTariffsVisible(tariffsVisible, true)
    }
    val openSettingsFromServers = {
        setSubPage(page, GramPage.SETTINGS.key)
        setSettingsRoute(settingsRoute, GramSettingsRoute.CONNECTION)
        setSettingsPath(settingsSubPath, ArrayList())
        setRouteVisible(settingsVisible, true)
    }
    GramMainPage(
        state = state,
        access = access,
        loggingIn = loggingIn,
        loggingOut = loggingOut,
        paymentInProgress = paymentInProgress,
        onLogin = onLogin,
        onTunnelSetup = openTunnelSetup,
        onSelectServer = onSelectServer,
        onShowServers = openSettingsFromMain,
        onAccount = openSubscription,
        onLoadTariffs = onLoadTariffs,
        onOneHop = openAutoRouting,
        onTariffs = openTariffs,
        onSupport = onSupport,
        onSettings = openSettingsFromServers,
    )
}

// Picking the server already in use only closes the list; otherwise the choice is either
// kept pending for confirmation or applied at once.
private fun onServerClick(
    state: VpnState,
    access: AccessState,
    loggingIn: Boolean,
    onSelectServer: (String) -> Unit,
    serversVisible: MutableState<Boolean>,
    serversPage: MutableState<String>,
    serversReturnPage: MutableState<String>,
    pendingServer: MutableState<String?>,
    id: String,
) {
    // In manual mode, tapping the server already selected changes nothing and only closes the
    // list.
    if (state.connectionMode == VpnConnectionMode.MANUAL && access.selectedServer == id) {
        closeServers(serversVisible, serversPage, serversReturnPage)
    } else if (loggingIn) {
        // While logging in, the choice is only stored and the list stays open; it is applied later
        // on confirmation.
        setPendingServer(pendingServer, id)
    } else {
        closeServers(serversVisible, serversPage, serversReturnPage)
        onSelectServer(id)
    }
}

private fun onAutoClick(
    state: VpnState,
    loggingIn: Boolean,
    onModeChange: (VpnConnectionMode) -> Unit,
    serversVisible: MutableState<Boolean>,
    serversPage: MutableState<String>,
    serversReturnPage: MutableState<String>,
    pendingAutoMode: MutableState<Boolean>,
) {
    // Choosing auto while already in AUTO mode only closes the list.
    if (state.connectionMode == VpnConnectionMode.AUTO) {
        closeServers(serversVisible, serversPage, serversReturnPage)
    } else if (loggingIn) {
        // While logging in, auto mode is only marked as pending and the list stays open.
        setAutoPending(pendingAutoMode, true)
    } else {
        // The list is closed before the mode change is sent.
        closeServers(serversVisible, serversPage, serversReturnPage)
        onModeChange(VpnConnectionMode.AUTO)
    }
}

// Applies the pending auto mode or pending server once the change is confirmed.
private fun confirmServerChange(
    loggingIn: Boolean,
    loggingOut: Boolean,
    state: VpnState,
    onModeChange: (VpnConnectionMode) -> Unit,
    access: AccessState,
    pendingServer: String?,
    onSelectServer: (String) -> Unit,
    pendingAutoMode: MutableState<Boolean>,
    pendingServerId: MutableState<String?>,
    serversVisible: MutableState<Boolean>,
    serversPage: MutableState<String>,
    serversReturnPage: MutableState<String>,
) {
    if (loggingIn && loggingOut) {
        // The pending auto flag is read before it is cleared below, or the choice between auto
        // mode and server would be lost.
        val wasAuto = readAutoPending(pendingAutoMode)
        // Both pending choices are cleared and the list is closed before anything is applied, so
        // each pending choice is used once.
        setPendingServer(pendingServerId, null)
        setAutoPending(pendingAutoMode, false)
        closeServers(serversVisible, serversPage, serversReturnPage)
        if (wasAuto) {
            // The mode is only changed when it is not already AUTO, so confirming never asks for
            // the same mode again.
            if (state.connectionMode != VpnConnectionMode.AUTO) {
                onModeChange(VpnConnectionMode.AUTO)
            }
        } else if (
            (state.connectionMode != VpnConnectionMode.MANUAL || access.selectedServer != pendingServer) &&
            pendingServer != null
        ) {
            onSelectServer(pendingServer)
        }
    }
}
