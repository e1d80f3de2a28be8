package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Screen state accessors, the settings navigation helpers and the bottom bar content.
// Used here, declared with the rest of GramScreen:
//   private fun setPageKey(state: MutableState<String>, value: String)
//   private fun setSettingsRoute(state: MutableState<GramSettingsRoute>, route: GramSettingsRoute)
//   private fun setSettingsStack(state: MutableState<ArrayList<String>>, stack: ArrayList<String>)
//   fun getToggleHandler(state: State<(Boolean) -> Unit>): (Boolean) -> Unit

private fun isDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setServersOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isServersOpen(state: MutableState<Boolean>): Boolean = state.value

private fun isTariffsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTariffsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBillingOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setBillingOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchQuery(state: MutableState<String>): String = state.value

private fun isAddServerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAddServerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDnsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDnsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingTab(state: MutableState<String>): String = state.value

private fun getPageKey(state: MutableState<String>): String = state.value

private fun getSettingsRoute(state: MutableState<GramSettingsRoute>): GramSettingsRoute = state.value

private fun getSettingsStack(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value

private fun isReturnToMainPending(state: MutableState<Boolean>): Boolean = state.value

private fun setReturnToMainPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSettingsTariffsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsTariffsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTariffsRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setTariffsRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPageBeforeServers(state: MutableState<String>): String = state.value

private fun getAddServerLink(state: MutableState<String>): String = state.value

private fun getReportMessage(state: MutableState<String>): String = state.value

private fun isExitDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setExitDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Opens a settings sub-route, remembering the current one so that back returns to it.
private fun navigateSettings(
    settingsRoute: MutableState<GramSettingsRoute>,
    settingsStack: MutableState<ArrayList<String>>,
    route: GramSettingsRoute
) {
    // Opening the route already shown does nothing, so the stack never gets an entry that would
    // make back stay on the same route.
    if (route != getSettingsRoute(settingsRoute)) {
        setSettingsStack(
            settingsStack,
            ArrayList(getSettingsStack(settingsStack) + getSettingsRoute(settingsRoute).name)
        )
        setSettingsRoute(settingsRoute, route)
    }
}

private fun backInSettings(
    settingsStack: MutableState<ArrayList<String>>,
    settingsRoute: MutableState<GramSettingsRoute>,
    returnToMainPending: MutableState<Boolean>,
    pageKey: MutableState<String>
) {
    if (getSettingsStack(settingsStack).isNotEmpty()) {
        // Routes are kept on the stack by enum name and turned back with valueOf, so a name that
        // is not a GramSettingsRoute constant throws IllegalArgumentException.
        setSettingsRoute(settingsRoute, GramSettingsRoute.valueOf(getSettingsStack(settingsStack).last()))
        // A new list one entry shorter replaces the old one instead of removing from it in place.
        setSettingsStack(settingsStack, ArrayList(getSettingsStack(settingsStack).dropLast(1)))
        return
    }
    // With an empty stack, back lands on the root route. Only if a return was pending does it also
    // switch to the main page, and the flag is cleared so this happens once.
    setSettingsRoute(settingsRoute, GramSettingsRoute.ROOT)
    if (isReturnToMainPending(returnToMainPending)) {
        setReturnToMainPending(returnToMainPending, false)
        setPageKey(pageKey, GramPage.MAIN.key)
    }
}

private fun closeServers(
    serversOpen: MutableState<Boolean>,
    pageBeforeServers: MutableState<String>,
    pageKey: MutableState<String>
) {
    setServersOpen(serversOpen, false)
    // Restores whichever page was shown before the servers page opened.
    setPageKey(pageKey, getPageBeforeServers(pageBeforeServers))
}

private fun closeSettingsTariffs(
    tariffsRequested: MutableState<Boolean>,
    settingsTariffsOpen: MutableState<Boolean>,
    pageKey: MutableState<String>,
    settingsRoute: MutableState<GramSettingsRoute>
) {
    setTariffsRequested(tariffsRequested, false)
    setSettingsTariffsOpen(settingsTariffsOpen, false)
    setPageKey(pageKey, GramPage.SETTINGS.key)
    // Closing these tariffs returns to the account route in settings, not the root. The back stack
    // is left as it was.
    setSettingsRoute(settingsRoute, GramSettingsRoute.ACCOUNT)
}

private fun DisposableEffectScope.toggleEffect(
    enabled: Boolean,
    toggleHandler: State<(Boolean) -> Unit>
): DisposableEffectResult {
    // The handler is read from the State at each call, so both the enable and the dispose call use
    // the latest lambda.
    getToggleHandler(toggleHandler)(enabled)
    // Leaving composition or restarting the effect always reports false, so the toggle never stays
    // on after the effect ends.
    return onDispose { getToggleHandler(toggleHandler)(false) }
}

// The bottom bar is hidden while any overlay page or a settings sub-route is shown.
@Composable
private fun GramBottomBar(
    pageKey: MutableState<String>,
    settingsRoute: MutableState<GramSettingsRoute>,
    settingsStack: MutableState<ArrayList<String>>,
    returnToMainPending: MutableState<Boolean>,
    serversOpen: MutableState<Boolean>,
    tariffsOpen: MutableState<Boolean>,
    billingOpen: MutableState<Boolean>,
    addServerOpen: MutableState<Boolean>,
    settingsTariffsOpen: MutableState<Boolean>,
    tariffsRequested: MutableState<Boolean>
) {
    // Each open overlay hides the bar. The tariffs page hides it only when it was requested, and
    // settings shows it only on the root route.
    if (!isServersOpen(serversOpen) && !isTariffsOpen(tariffsOpen) && !isBillingOpen(billingOpen)
        && !isAddServerOpen(addServerOpen) && !isSettingsTariffsOpen(settingsTariffsOpen)
        && (getPageKey(pageKey) != GramPage.TARIFFS.key || !isTariffsRequested(tariffsRequested))
        && (getPageKey(pageKey) != GramPage.SETTINGS.key || getSettingsRoute(settingsRoute) == GramSettingsRoute.ROOT)
    ) {
        val selectedKey = getPageKey(pageKey)
        // Picking a tab also resets settings to the root with an empty back stack and clears the
        // pending return, so no earlier settings history or return to the main page carries over
        // to the new tab.
        val onSelect = remember(pageKey, settingsRoute, settingsStack, returnToMainPending) {
            { key: String ->
                setTariffsRequested(tariffsRequested, false)
                setPageKey(pageKey, key)
                setSettingsRoute(settingsRoute, GramSettingsRoute.ROOT)
                setSettingsStack(settingsStack, ArrayList())
                setReturnToMainPending(returnToMainPending, false)
            }
        }
        GramBottomNavigation(selectedKey, onSelect)
    }
}
