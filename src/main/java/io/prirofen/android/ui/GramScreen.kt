/*
 * Builds the app's main Compose screen. GramScreen owns every piece of navigation state: the
 * current page, the settings route and its parent stack, the overlay flags with their return
 * pages, and any pending server choice. It passes these values, together with change callbacks, to
 * GramScreenContent, which draws either one overlay (checked in the order protection, app routing,
 * diagnostics, servers) or the current page. Server and automatic-mode picks go through
 * onServerClick and onAutoClick. These either apply the pick at once or, while connected, hold it
 * until the confirmation dialog calls confirmServerChange. The file also draws the login QR
 * dialog, the add-access sheet, the link entry dialog, transport pills, traffic counters and
 * canvas-drawn line icons.
 */
package io.prirofen.android.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.prirofen.android.R
import io.prirofen.android.access.AccessState
import io.prirofen.android.diagnostics.DiagnosticReport
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

/**
 * The caller supplies VPN and access state plus action callbacks, and this composable keeps all
 * navigation state itself. The nullable slots tariffContent, appRoutingContent and onCheckUpdates
 * change what is drawn when they are null. Passing a new positive mainScreenRequest resets
 * navigation to the main page. Defaulted callbacks do nothing when omitted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GramScreen(
    state: VpnState,
    access: AccessState,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onSelectServer: (String) -> Unit,
    onPaste: () -> Unit,
    onLink: (String) -> Unit,
    onScan: () -> Unit,
    onClearAccessMessage: () -> Unit,
    dark: Boolean,
    importing: Boolean,
    importMessage: String?,
    onDismissImportMessage: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSelectTransport: (VpnTransport) -> Unit,
    onImport: () -> Unit,
    onDarkChange: (Boolean) -> Unit,
    onClearError: () -> Unit,
    onOpenLicenses: () -> Unit,
    onCheckUpdates: (() -> Unit)? = null,
    tariffContent: (@Composable (onDetailVisibilityChange: (Boolean) -> Unit) -> Unit)? = null,
    mainScreenRequest: Int = 0,
    onSelectConnectionMode: (VpnConnectionMode) -> Unit = {},
    diagnosticReport: DiagnosticReport? = null,
    onCreateDiagnosticReport: () -> Unit = {},
    onShareDiagnosticReport: (DiagnosticReport) -> Unit = {},
    onOpenVpnSettings: () -> Unit = {},
    appRoutingContent: (@Composable (onClose: () -> Unit) -> Unit)? = null,
    serverLatencies: Map<String, ServerLatency> = emptyMap(),
    onServerListVisibilityChange: (Boolean) -> Unit = {},
    excludedAppsSummary: String? = null
) {
    // The scheme is read once here and passed to GramScreenContent and the add-access sheet, so
    // those parts draw with the same theme colors.
    val scheme = MaterialTheme.colorScheme
    // Only CONNECTED counts as connected. CONNECTING and DISCONNECTING are false here, but
    // canControl already blocks the controls in those states.
    val connected = state.status == VpnStatus.CONNECTED
    // Controls are locked while the tunnel changes state, an import runs or a login is pending.
    val canControl = !(state.status == VpnStatus.CONNECTING || state.status == VpnStatus.DISCONNECTING) &&
        !importing && !access.busy && !access.waitingForLogin && !access.renewalRequired
    // Access edits also require a disconnected tunnel. This flag enables the servers page's edit
    // actions, the settings import actions and the add-access sheet, so none of them can change
    // access while connected.
    val canEditAccess = canControl && !connected

    // Plain remember, not rememberSaveable: the add-access sheet, link dialog, typed link, tariff
    // detail flag and pending server choices are dropped when the activity is recreated. Page,
    // route, parent stack and overlay flags are restored.
    var addAccess by remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegated var so the top-level helpers
    // (onServerClick, onAutoClick, confirmServerChange) can write it directly. The other paired
    // State/var declarations below follow the same pattern.
    val serverListState = rememberSaveable { mutableStateOf(false) }
    var serverList by serverListState
    var diagnostics by rememberSaveable { mutableStateOf(false) }
    var protection by rememberSaveable { mutableStateOf(false) }
    // Each overlay's return page is recorded by its opener in GramScreenContent before the flag is
    // set. The defaults here are what a close restores only if no opener has run.
    var protectionReturnPage by rememberSaveable { mutableStateOf(GramPage.SETTINGS.key) }
    var appRouting by rememberSaveable { mutableStateOf(false) }
    val linkEntryState = remember { mutableStateOf(false) }
    var linkEntry by linkEntryState
    val linkTextState = remember { mutableStateOf("") }
    var linkText by linkTextState
    val pageState = rememberSaveable { mutableStateOf(GramPage.MAIN.key) }
    var page by pageState
    // ROOT is the settings landing level. Every other route is a sub-level that hides the bottom
    // bar and is unwound by back.
    var settingsRoute by rememberSaveable { mutableStateOf(GramSettingsRoute.ROOT) }
    // Stack of parent route names, newest last, stored as strings so rememberSaveable can bundle
    // it. Each change assigns a new ArrayList because mutating the held list in place would not
    // notify Compose state.
    var settingsParents by rememberSaveable { mutableStateOf(arrayListOf<String>()) }
    // Set when the account route is opened straight from the main page, so the back press that
    // empties the stack returns to main instead of stopping at settings root.
    var settingsReturnToMain by rememberSaveable { mutableStateOf(false) }
    // True when the tariffs page was opened from settings. That page then shows its own back
    // button, and back returns to settings.
    var settingsTariffs by rememberSaveable { mutableStateOf(false) }
    var tariffDetailVisible by remember { mutableStateOf(false) }
    val serverListReturnPageState = rememberSaveable { mutableStateOf(GramPage.MAIN.key) }
    var serverListReturnPage by serverListReturnPageState
    var diagnosticsReturnPage by rememberSaveable { mutableStateOf(GramPage.SETTINGS.key) }
    val pendingServerIdState = remember { mutableStateOf<String?>(null) }
    var pendingServerId by pendingServerIdState
    val confirmServerAutomaticState = remember { mutableStateOf(false) }
    var confirmServerAutomatic by confirmServerAutomaticState
    // Two holders keep page UI state while the page is off screen. Settings state is keyed by
    // route name and main state under the key "main", which the reset effect below removes.
    val settingsState = rememberSaveableStateHolder()
    val mainState = rememberSaveableStateHolder()

    // Restores the page recorded when the list was opened. The back handler uses this.
    // GramScreenContent has its own copy that works through callbacks.
    fun closeServers() {
        serverList = false
        page = serverListReturnPage
    }

    // The detail flag is cleared too, so the next tariffs visit starts without a detail open and
    // with the settings back button visible. Closing lands on the settings root.
    fun closeSettingsTariffs() {
        tariffDetailVisible = false
        settingsTariffs = false
        page = GramPage.SETTINGS.key
        settingsRoute = GramSettingsRoute.ROOT
    }

    // Example: main's account shortcut sets route ACCOUNT, parents [] and return-to-main true.
    // Back finds no previous entry, sets ROOT and, because the stack is empty, switches the page
    // to MAIN and clears the flag.
    fun backInSettings() {
        val previous = settingsParents.lastOrNull()
        // Copies the list and drops its last entry; an empty list stays empty. A new list is built
        // so the state change is observed.
        settingsParents = arrayListOf<String>().apply { addAll(settingsParents); if (isNotEmpty()) removeAt(lastIndex) }
        // A missing previous entry, or a name that matches no route, falls back to ROOT instead of
        // failing.
        settingsRoute = GramSettingsRoute.entries.firstOrNull { it.name == previous } ?: GramSettingsRoute.ROOT
        if (settingsReturnToMain && settingsParents.isEmpty()) {
            settingsReturnToMain = false
            page = GramPage.MAIN.key
        }
    }

    // The server list counts as visible only while no other overlay covers it.
    val serverListVisible = serverList && !diagnostics && !protection && !appRouting
    // The updated-state wrapper lets the effect call the latest callback without restarting when
    // the caller passes a new lambda.
    val currentOnServerListVisibilityChange = rememberUpdatedState(onServerListVisibilityChange)
    // Keyed on visibility alone, the effect runs once per change. The disposal result it returns
    // runs before the next run and when GramScreen leaves composition.
    DisposableEffect(serverListVisible) { reportServerListVisibility(serverListVisible, currentOnServerListVisibilityChange) }
    // One remembered host, so both message effects queue on the same snackbar.
    val snackbar = remember { SnackbarHostState() }

    // Each new positive value clears every overlay, dialog, pending choice and settings level,
    // then shows main. The default 0 does nothing, and repeating the same value does not restart
    // the effect.
    LaunchedEffect(mainScreenRequest) {
        if (mainScreenRequest > 0) {
            serverList = false
            diagnostics = false
            protection = false
            appRouting = false
            addAccess = false
            linkEntry = false
            settingsTariffs = false
            tariffDetailVisible = false
            settingsRoute = GramSettingsRoute.ROOT
            pendingServerId = null
            confirmServerAutomatic = false
            settingsParents = arrayListOf()
            settingsReturnToMain = false
            // Dropping the saved "main" state makes the main page start with fresh saveable state
            // on the next composition.
            mainState.removeState("main")
            page = GramPage.MAIN.key
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. A new message restarts the effect and cancels the pending show.
    LaunchedEffect(importMessage) { importMessage?.let { snackbar.showSnackbar(it); onDismissImportMessage() } }

    // Enabled only when some layer is above the main page, so on main the system back press passes
    // through. The layers unwind in the same priority GramScreenContent uses to draw them.
    BackHandler(enabled = diagnostics || protection || appRouting || serverList || page != GramPage.MAIN.key) {
        if (protection) {
            protection = false
            page = protectionReturnPage
        } else if (appRouting) {
            appRouting = false
            page = GramPage.SETTINGS.key
        } else if (diagnostics) {
            diagnostics = false
            page = diagnosticsReturnPage
        } else if (serverList) {
            closeServers()
        } else if (settingsTariffs) {
            closeSettingsTariffs()
        } else if (page == GramPage.SETTINGS.key && settingsRoute != GramSettingsRoute.ROOT) {
            backInSettings()
        } else {
            page = GramPage.MAIN.key
        }
    }

    // The bottom-bar pick resets every overlay and settings level before switching, so a tab
    // always opens its page at the top level.
    Scaffold(
        bottomBar = {
            GramBottomBar(
                page = page,
                onSelectPage = { key ->
                    settingsRoute = GramSettingsRoute.ROOT
                    settingsParents = arrayListOf()
                    settingsReturnToMain = false
                    serverList = false
                    diagnostics = false
                    protection = false
                    appRouting = false
                    settingsTariffs = false
                    tariffDetailVisible = false
                    page = key
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = scheme.background,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        GramScreenContent(
            padding = padding,
            state = state,
            access = access,
            page = page,
            onPageChange = { page = it },
            protection = protection,
            onProtectionChange = { protection = it },
            protectionReturnPage = protectionReturnPage,
            onProtectionReturnPageChange = { protectionReturnPage = it },
            onOpenVpnSettings = onOpenVpnSettings,
            appRoutingContent = appRoutingContent,
            appRouting = appRouting,
            onAppRoutingChange = { appRouting = it },
            diagnosticReport = diagnosticReport,
            diagnostics = diagnostics,
            onDiagnosticsChange = { diagnostics = it },
            diagnosticsReturnPage = diagnosticsReturnPage,
            onDiagnosticsReturnPageChange = { diagnosticsReturnPage = it },
            onCreateDiagnosticReport = onCreateDiagnosticReport,
            onShareDiagnosticReport = onShareDiagnosticReport,
            canControl = canControl,
            canEditAccess = canEditAccess,
            serverList = serverList,
            onServerListChange = { serverList = it },
            serverListReturnPage = serverListReturnPage,
            onServerListReturnPageChange = { serverListReturnPage = it },
            onSelectConnectionMode = onSelectConnectionMode,
            serverLatencies = serverLatencies,
            settingsState = settingsState,
            mainState = mainState,
            // Picking the server or mode already in use only closes the list; while connected the
            // choice waits for the confirmation dialog below, otherwise it is applied at once.
            onRequestServer = { id, automatic ->
                if (automatic) {
                    // State objects rather than values are passed, so the helper can close the
                    // list, restore the page or record the pending flag itself.
                    onAutoClick(state, connected, onSelectConnectionMode, serverListState, pageState, serverListReturnPageState, confirmServerAutomaticState)
                } else if (id != null) {
                    onServerClick(state, access, connected, onSelectServer, serverListState, pageState, serverListReturnPageState, pendingServerIdState, id)
                }
            },
            onAddAccess = { addAccess = true },
            settingsTariffs = settingsTariffs,
            onSettingsTariffsChange = { settingsTariffs = it },
            tariffDetailVisible = tariffDetailVisible,
            onTariffDetailVisibleChange = { tariffDetailVisible = it },
            settingsRoute = settingsRoute,
            onSettingsRouteChange = { settingsRoute = it },
            scheme = scheme,
            tariffContent = tariffContent,
            onLogin = onLogin,
            dark = dark,
            onDarkChange = onDarkChange,
            onLogout = onLogout,
            onCancelLogin = onCancelLogin,
            onActivate = onActivate,
            onOpenLicenses = onOpenLicenses,
            onCheckUpdates = onCheckUpdates,
            settingsParents = settingsParents,
            onSettingsParentsChange = { settingsParents = it },
            settingsReturnToMain = settingsReturnToMain,
            onSettingsReturnToMainChange = { settingsReturnToMain = it },
            onSelectTransport = onSelectTransport,
            excludedAppsSummary = excludedAppsSummary,
            importing = importing,
            onConnect = onConnect,
            onDisconnect = onDisconnect,
            onClearError = onClearError
        )
    }

    // The dialog shows while either kind of choice is pending, which onServerClick or onAutoClick
    // sets only while connected.
    if (pendingServerId != null || confirmServerAutomatic) {
        // Local copy of the pending id, used by both the readiness check and the confirm action in
        // this composition.
        val serverId = pendingServerId
        // The choice can only be applied when a profile exists and the target offers a usable transport.
        val serverReady = if (state.profileName != null && !access.subscriptionBlocked) {
            if (confirmServerAutomatic) {
                if (access.managedDevice) {
                    access.servers.any { choice ->
                        choice.readiness == "ready" && choice.protocols.any { it != VpnTransport.BYPASS }
                    }
                } else {
                    state.availableTransports.any { it != VpnTransport.BYPASS }
                }
            } else {
                access.servers.any { choice ->
                    choice.id == serverId &&
                        choice.readiness == "ready" &&
                        choice.protocols.isNotEmpty() &&
                        (state.connectionMode == VpnConnectionMode.AUTO ||
                            state.selectedTransport == VpnTransport.BYPASS ||
                            choice.protocols.contains(VpnTransport.BYPASS) ||
                            choice.protocols.contains(state.selectedTransport))
                }
            }
        } else {
            // Without a profile, or with a blocked subscription, Apply stays disabled. The user
            // can only cancel.
            false
        }
        // Dismissing clears both pending flags but leaves the server list open, so another server
        // can be picked.
        AlertDialog(
            onDismissRequest = {
                pendingServerId = null
                confirmServerAutomatic = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmServerChange(canControl, serverReady, state, onSelectConnectionMode, access, serverId, onSelectServer, confirmServerAutomaticState, pendingServerIdState, serverListState, pageState, serverListReturnPageState)
                    },
                    modifier = Modifier.testTag("settings-server-confirm"),
                    enabled = canControl && serverReady,
                    content = GramScreenSingletons.applyText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingServerId = null
                        confirmServerAutomatic = false
                    },
                    modifier = Modifier.testTag("settings-server-cancel"),
                    content = GramScreenSingletons.cancelServerChangeText,
                )
            },
            title = GramScreenSingletons.reconnectTitle,
            text = GramScreenSingletons.reconnectMessage
        )
    }

    // Same pattern as the import message: the access message is cleared only after its snackbar
    // finishes.
    LaunchedEffect(access.message) { access.message?.let { snackbar.showSnackbar(it); onClearAccessMessage() } }

    // Shown only while a login is pending and a URL exists. Dismissing or cancelling calls
    // onCancelLogin, which ends the wait.
    if (access.waitingForLogin && access.loginQrUrl != null) {
        val loginQrUrl = access.loginQrUrl
        // Keyed on the URL, so the bitmap is re-encoded only when the URL changes, not on every
        // recomposition.
        val qr = remember(loginQrUrl) {
            // ZXing encodes the URL into a 256 by 256 module grid, matching the bitmap below pixel
            // for pixel.
            val matrix = MultiFormatWriter().encode(access.loginQrUrl, BarcodeFormat.QR_CODE, 256, 256)
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply {
                for (y in 0 until 256) {
                    for (x in 0 until 256) {
                        // A set module becomes a black pixel and an unset one white. The loop
                        // fills all 65,536 pixels one by one.
                        setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
                    }
                }
            }.asImageBitmap()
        }
        AlertDialog(
            onDismissRequest = onCancelLogin,
            confirmButton = { TextButton(onClick = onCancelLogin, content = GramScreenSingletons.cancelLoginText) },
            title = { Text(if (access.renewalRequired) "Подтвердить с телефона" else "Вход с телефона") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(
                        bitmap = qr,
                        contentDescription = "QR-код входа в Gram VPN",
                        modifier = Modifier.size(256.dp)
                    )
                    Text(
                        if (access.renewalRequired) {
                            "Отсканируйте код телефоном и подтвердите доступ в аккаунте владельца подписки."
                        } else {
                            "Отсканируйте код телефоном, выберите способ входа в браузере и подтвердите вход на телевизоре."
                        }
                    )
                }
            }
        )
    }

    // The sheet opens from main, settings or the server list's add action. Its buttons are enabled
    // only under canEditAccess.
    if (addAccess) {
        ModalBottomSheet(
            onDismissRequest = { addAccess = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = scheme.surface
        ) {
            AddAccessSheet(
                scheme = scheme,
                state = access,
                onLogin = onLogin,
                onActivate = onActivate,
                onPaste = onPaste,
                onScan = onScan,
                onImport = onImport,
                enabled = canEditAccess,
                onClose = { addAccess = false },
                onLinkEntry = { linkEntry = true }
            )
        }
    }

    // Both dismiss paths reset the typed text, so the next open starts empty.
    if (linkEntry) {
        AlertDialog(
            onDismissRequest = {
                linkEntry = false
                linkText = ""
            },
            confirmButton = {
                TextButton(
                    onClick = { submitInput(onLink, linkEntryState, linkTextState) },
                    enabled = linkText.isNotBlank(),
                    content = GramScreenSingletons.addText,
                )
            },
            dismissButton = {
                TextButton(onClick = {
                    linkEntry = false
                    linkText = ""
                }, content = GramScreenSingletons.cancelLinkEntryText)
            },
            title = GramScreenSingletons.connectionLinkTitle,
            text = {
                OutlinedTextField(
                    value = linkText,
                    onValueChange = { linkText = it },
                    label = { Text("Ссылка") },
                    placeholder = GramScreenSingletons.connectLinkPlaceholder,
                    maxLines = 4
                )
            }
        )
    }
}

// Screen state accessors, the settings navigation helpers and the bottom bar content.

private fun setPageKey(state: MutableState<String>, value: String) {
    // Thin reads and writes on MutableState objects, so the top-level helpers below work on the
    // state objects the caller passes in.
    state.value = value
}

private fun setSettingsRoute(state: MutableState<GramSettingsRoute>, route: GramSettingsRoute) {
    state.value = route
}

/**
 * Callers always pass a fresh ArrayList. State is compared by equality, so an in-place change to
 * the held list would not be seen.
 */
private fun setSettingsStack(state: MutableState<ArrayList<String>>, stack: ArrayList<String>) {
    state.value = stack
}

/**
 * Reads the latest callback from the updated state. reportServerListVisibility calls through it.
 */
fun getToggleHandler(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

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
    // A no-op when the route is already current, so repeated taps push no duplicates. Example: at
    // ROOT with stack [], going to ACCOUNT gives stack ["ROOT"] and route ACCOUNT.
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
        // Every stack entry must be a GramSettingsRoute name, because valueOf throws on any other
        // string. When the stack is non-empty, this branch returns without touching the
        // return-to-main flag.
        setSettingsRoute(settingsRoute, GramSettingsRoute.valueOf(getSettingsStack(settingsStack).last()))
        setSettingsStack(settingsStack, ArrayList(getSettingsStack(settingsStack).dropLast(1)))
        return
    }
    // Only a back press with an empty stack consumes the return-to-main flag. Example: route
    // ACCOUNT, stack [], flag true gives ROOT, then page MAIN, then flag false.
    setSettingsRoute(settingsRoute, GramSettingsRoute.ROOT)
    if (isReturnToMainPending(returnToMainPending)) {
        setReturnToMainPending(returnToMainPending, false)
        setPageKey(pageKey, GramPage.MAIN.key)
    }
}

/**
 * Restores the page recorded at open time. onServerClick, onAutoClick and confirmServerChange use
 * this.
 */
private fun closeServers(
    serversOpen: MutableState<Boolean>,
    pageBeforeServers: MutableState<String>,
    pageKey: MutableState<String>
) {
    setServersOpen(serversOpen, false)
    setPageKey(pageKey, getPageBeforeServers(pageBeforeServers))
}

/**
 * This variant clears the request flag as well and lands on the ACCOUNT route rather than settings
 * root.
 */
private fun closeSettingsTariffs(
    tariffsRequested: MutableState<Boolean>,
    settingsTariffsOpen: MutableState<Boolean>,
    pageKey: MutableState<String>,
    settingsRoute: MutableState<GramSettingsRoute>
) {
    setTariffsRequested(tariffsRequested, false)
    setSettingsTariffsOpen(settingsTariffsOpen, false)
    setPageKey(pageKey, GramPage.SETTINGS.key)
    setSettingsRoute(settingsRoute, GramSettingsRoute.ACCOUNT)
}

/**
 * Reports the new visibility at once through the latest callback. The returned result is what
 * Compose disposes when visibility changes again or the screen leaves composition.
 */
private fun DisposableEffectScope.reportServerListVisibility(
    visible: Boolean,
    onVisibilityChange: State<(Boolean) -> Unit>
): DisposableEffectResult {
    getToggleHandler(onVisibilityChange)(visible)
    return ServerListHiddenOnDispose(onVisibilityChange)
}

// Shows the tabs for the current page; the caller resets its overlays and settings levels on a pick.
@Composable
private fun GramBottomBar(page: String, onSelectPage: (String) -> Unit) {
    // Draws the tabs with the current page key highlighted and hands each pick to onSelectPage.
    GramBottomNavigation(page, onSelectPage)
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
    // On the tariffs page the bar hides only when tariffs were requested, and on settings only
    // below ROOT. Every other page shows the bar unless an overlay flag is set.
    if (!isServersOpen(serversOpen) && !isTariffsOpen(tariffsOpen) && !isBillingOpen(billingOpen)
        && !isAddServerOpen(addServerOpen) && !isSettingsTariffsOpen(settingsTariffsOpen)
        && (getPageKey(pageKey) != GramPage.TARIFFS.key || !isTariffsRequested(tariffsRequested))
        && (getPageKey(pageKey) != GramPage.SETTINGS.key || getSettingsRoute(settingsRoute) == GramSettingsRoute.ROOT)
    ) {
        val selectedKey = getPageKey(pageKey)
        // The lambda captures the state objects, not their values, so each tap writes current
        // state even though it is remembered across recompositions.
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

/**
 * Stateless host: every value it shows comes from GramScreen, and every change goes back up
 * through a callback, so overlays, pages and the back handler all read one source of state.
 */
@Composable
private fun GramScreenContent(
    padding: PaddingValues,
    state: VpnState,
    access: AccessState,
    page: String,
    onPageChange: (String) -> Unit,
    protection: Boolean,
    onProtectionChange: (Boolean) -> Unit,
    protectionReturnPage: String,
    onProtectionReturnPageChange: (String) -> Unit,
    onOpenVpnSettings: () -> Unit,
    appRoutingContent: (@Composable (onClose: () -> Unit) -> Unit)?,
    appRouting: Boolean,
    onAppRoutingChange: (Boolean) -> Unit,
    diagnosticReport: DiagnosticReport?,
    diagnostics: Boolean,
    onDiagnosticsChange: (Boolean) -> Unit,
    diagnosticsReturnPage: String,
    onDiagnosticsReturnPageChange: (String) -> Unit,
    onCreateDiagnosticReport: () -> Unit,
    onShareDiagnosticReport: (DiagnosticReport) -> Unit,
    canControl: Boolean,
    canEditAccess: Boolean,
    serverList: Boolean,
    onServerListChange: (Boolean) -> Unit,
    serverListReturnPage: String,
    onServerListReturnPageChange: (String) -> Unit,
    onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    serverLatencies: Map<String, ServerLatency>,
    settingsState: SaveableStateHolder,
    mainState: SaveableStateHolder,
    onRequestServer: (String?, Boolean) -> Unit,
    onAddAccess: () -> Unit,
    settingsTariffs: Boolean,
    onSettingsTariffsChange: (Boolean) -> Unit,
    tariffDetailVisible: Boolean,
    onTariffDetailVisibleChange: (Boolean) -> Unit,
    settingsRoute: GramSettingsRoute,
    onSettingsRouteChange: (GramSettingsRoute) -> Unit,
    scheme: ColorScheme,
    tariffContent: (@Composable (onDetailVisibilityChange: (Boolean) -> Unit) -> Unit)?,
    onLogin: () -> Unit,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onOpenLicenses: () -> Unit,
    onCheckUpdates: (() -> Unit)?,
    settingsParents: ArrayList<String>,
    onSettingsParentsChange: (ArrayList<String>) -> Unit,
    settingsReturnToMain: Boolean,
    onSettingsReturnToMainChange: (Boolean) -> Unit,
    onSelectTransport: (VpnTransport) -> Unit,
    excludedAppsSummary: String?,
    importing: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onClearError: () -> Unit,
) {
    // Both the servers overlay callbacks and the page callbacks go through here. Any dismissal
    // restores the page the list was opened from.
    fun closeServers() {
        // The list flag is cleared before the page is restored, so the next composition draws the
        // restored page, not the list.
        onServerListChange(false)
        onPageChange(serverListReturnPage)
    }

    // Closing tariffs opened from settings lands on the settings root, as the back handler does.
    fun closeSettingsTariffs() {
        onTariffDetailVisibleChange(false)
        onSettingsTariffsChange(false)
        onPageChange(GramPage.SETTINGS.key)
        onSettingsRouteChange(GramSettingsRoute.ROOT)
    }

    // The overlay openers record the current page, so closing the overlay returns to it.
    val openServers = {
        onServerListReturnPageChange(page)
        onServerListChange(true)
    }
    val openDiagnostics = {
        onDiagnosticsReturnPageChange(page)
        onDiagnosticsChange(true)
    }
    val openProtection = {
        onProtectionReturnPageChange(page)
        onProtectionChange(true)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding),
        contentAlignment = Alignment.TopStart
    ) {
        // Overlays are checked in a fixed priority (protection, app routing, diagnostics, servers)
        // ahead of the page. Opening one never changes the page, so closing it
        // returns to the page underneath by restoring the recorded back page.
        if (protection) {
            GramProtectionPage(
                state,
                {
                    onProtectionChange(false)
                    onPageChange(protectionReturnPage)
                },
                onOpenVpnSettings
            )
        } else if (appRouting && appRoutingContent != null) {
            // This branch needs both the flag and the content. If appRoutingContent is null, a
            // true flag falls through to the overlays below or to the page.
            appRoutingContent {
                onAppRoutingChange(false)
                onPageChange(GramPage.SETTINGS.key)
            }
        } else if (diagnostics) {
            GramDiagnosticsPage(
                diagnosticReport,
                {
                    onDiagnosticsChange(false)
                    onPageChange(diagnosticsReturnPage)
                },
                onCreateDiagnosticReport,
                onShareDiagnosticReport
            )
        } else if (serverList) {
            // The back label names the settings page when the list was opened from settings, and
            // the main page otherwise.
            val backDescription = if (serverListReturnPage == GramPage.SETTINGS.key) "Назад к подключению" else "Назад на главную"
            // Arguments in order: close, pick a server (non-automatic), add access, pick automatic
            // mode, latencies, back label.
            GramServersPage(
                state,
                access,
                canControl,
                canEditAccess,
                { closeServers() },
                { serverId: String -> onRequestServer(serverId, false) },
                {
                    // The list closes before the sheet opens, so the sheet appears over the
                    // restored page and back does not reveal the list.
                    closeServers()
                    onAddAccess()
                },
                { onRequestServer(null, true) },
                serverLatencies,
                backDescription
            )
        } else {
            when (page) {
                GramPage.TARIFFS.key -> {
                    // The optional back row sits above a weighted box that takes the remaining
                    // height for the tariffs content.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Tariffs opened from settings get their own back button until a tariff detail is open.
                        if (settingsTariffs && !tariffDetailVisible) {
                            Box(
                                modifier = Modifier.padding(
                                    horizontal = 20.dp,
                                    vertical = 8.dp
                                ), contentAlignment = Alignment.TopStart
                            ) {
                                TextButton(
                                    onClick = { closeSettingsTariffs() },
                                    modifier = Modifier
                                        .heightIn(min = 48.dp)
                                        .testTag("settings-tariffs-back")
                                        .semantics { contentDescription = "Назад к аккаунту" },
                                    contentPadding = PaddingValues(start = 0.dp, end = 12.dp)
                                ) {
                                    GramIcon(
                                        kind = GramIconType.BACK,
                                        color = scheme.primary,
                                        modifier = Modifier.size(22.dp)
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("Назад")
                                }
                            }
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The supplied content gets the detail-visibility setter, so opening a
                            // tariff detail hides the settings back button above.
                            tariffContent?.let { tariffsContent ->
                                tariffsContent(onTariffDetailVisibleChange)
                                // When tariffs content is supplied, this return skips the
                                // empty-tariffs page. The empty page is shown only when
                                // tariffContent is null.
                                return@Box
                            }
                            // Reached only without tariffContent. The empty page offers login
                            // instead.
                            GramEmptyTariffsPage(onLogin)
                        }
                    }
                }

                GramPage.SETTINGS.key -> {
                    // Settings UI state is saved under the route name. When the page
                    // moves to tariffs or main and back, the settings page gets its saved
                    // state again.
                    settingsState.SaveableStateProvider(settingsRoute.name) {
                        // canChange follows canControl and canImport follows canEditAccess, so
                        // settings imports are blocked while connected as well as while busy.
                        GramSettingsPage(
                            state = state,
                            access = access,
                            dark = dark,
                            canChange = canControl,
                            canImport = canEditAccess,
                            onDarkChange = onDarkChange,
                            onLogin = onLogin,
                            onLogout = onLogout,
                            onCancelLogin = onCancelLogin,
                            onActivate = onActivate,
                            onAddAccess = onAddAccess,
                            onOpenLicenses = onOpenLicenses,
                            onCheckUpdates = onCheckUpdates,
                            onOpenDiagnostics = openDiagnostics,
                            onOpenProtection = openProtection,
                            onOpenAppRouting = { onAppRoutingChange(true) },
                            route = settingsRoute,
                            // The current route is pushed by name, so back can restore it.
                            onNavigate = { route ->
                                if (route != settingsRoute) {
                                    // The parent list is extended by copy, then the new route is
                                    // set. Back pops in the reverse order.
                                    onSettingsParentsChange(ArrayList(settingsParents + settingsRoute.name))
                                    onSettingsRouteChange(route)
                                }
                            },
                            onBack = {
                                val previous = settingsParents.lastOrNull()
                                onSettingsParentsChange(ArrayList(settingsParents.dropLast(1)))
                                onSettingsRouteChange(GramSettingsRoute.entries.firstOrNull { it.name == previous } ?: GramSettingsRoute.ROOT)
                                if (settingsReturnToMain && settingsParents.size <= 1) {
                                    // settingsParents is the list from before the pop, so size at
                                    // most one means the pop left it empty. Example: parents
                                    // ["ACCOUNT"] with the flag set goes to main after one back.
                                    onSettingsReturnToMainChange(false)
                                    onPageChange(GramPage.MAIN.key)
                                }
                            },
                            onOpenServers = openServers,
                            onOpenTariffs = {
                                onSettingsTariffsChange(true)
                                onPageChange(GramPage.TARIFFS.key)
                            },
                            onSelectTransport = onSelectTransport,
                            onSelectConnectionMode = onSelectConnectionMode,
                            excludedAppsSummary = excludedAppsSummary,
                        )
                    }
                }

                else -> {
                    // The key "main" matches the one the reset effect removes, which is how a main
                    // screen request clears this page's saved state.
                    mainState.SaveableStateProvider("main") {
                        GramMainPage(
                            vpnState = state,
                            accessState = access,
                            dark = dark,
                            canControl = canControl,
                            importing = importing,
                            onConnect = onConnect,
                            onDisconnect = onDisconnect,
                            onLogin = onLogin,
                            onCancelLogin = onCancelLogin,
                            onActivateAccess = onActivate,
                            onAddAccess = onAddAccess,
                            onClearError = onClearError,
                            onOpenAccount = {
                                // The account route opened from the main page returns to it on back.
                                onSettingsParentsChange(arrayListOf())
                                onSettingsRouteChange(GramSettingsRoute.ACCOUNT)
                                onSettingsReturnToMainChange(true)
                                onPageChange(GramPage.SETTINGS.key)
                            },
                            onOpenProtection = openProtection,
                            onOpenServers = openServers,
                            onOpenDiagnostics = openDiagnostics,
                        )
                    }
                }
            }
        }
    }
}

private fun setPendingServer(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setAutoPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoPending(state: MutableState<Boolean>): Boolean = state.value

// Picking the server already in use only closes the list; otherwise the choice is either
// kept pending for confirmation or applied at once.
private fun onServerClick(
    state: VpnState,
    access: AccessState,
    connected: Boolean,
    onSelectServer: (String) -> Unit,
    serversVisible: MutableState<Boolean>,
    pageKey: MutableState<String>,
    serversReturnPage: MutableState<String>,
    pendingServer: MutableState<String?>,
    id: String,
) {
    // In manual mode a tap on the server already selected changes nothing, so the list just
    // closes.
    if (state.connectionMode == VpnConnectionMode.MANUAL && access.selectedServer == id) {
        closeServers(serversVisible, serversReturnPage, pageKey)
    } else if (connected) {
        // While connected, the choice is only stored and the list stays open; it is applied later
        // on confirmation.
        setPendingServer(pendingServer, id)
    } else {
        // Disconnected: the list closes first, restoring the recorded page, and then the server is
        // applied.
        closeServers(serversVisible, serversReturnPage, pageKey)
        onSelectServer(id)
    }
}

private fun onAutoClick(
    state: VpnState,
    connected: Boolean,
    onModeChange: (VpnConnectionMode) -> Unit,
    serversVisible: MutableState<Boolean>,
    pageKey: MutableState<String>,
    serversReturnPage: MutableState<String>,
    pendingAutoMode: MutableState<Boolean>,
) {
    // Already in automatic mode, the tap only closes the list.
    if (state.connectionMode == VpnConnectionMode.AUTO) {
        closeServers(serversVisible, serversReturnPage, pageKey)
    } else if (connected) {
        // While connected, auto mode is only marked as pending and the list stays open.
        setAutoPending(pendingAutoMode, true)
    } else {
        // Disconnected: the mode switches to automatic at once after the list closes.
        closeServers(serversVisible, serversReturnPage, pageKey)
        onModeChange(VpnConnectionMode.AUTO)
    }
}

// Applies the pending auto mode or pending server once the change is confirmed.
private fun confirmServerChange(
    canControl: Boolean,
    serverReady: Boolean,
    state: VpnState,
    onModeChange: (VpnConnectionMode) -> Unit,
    access: AccessState,
    pendingServer: String?,
    onSelectServer: (String) -> Unit,
    pendingAutoMode: MutableState<Boolean>,
    pendingServerId: MutableState<String?>,
    serversVisible: MutableState<Boolean>,
    pageKey: MutableState<String>,
    serversReturnPage: MutableState<String>,
) {
    // Checked again here because the button's enabled state comes from the previous composition.
    // If either is false, the tap changes nothing and the dialog stays.
    if (canControl && serverReady) {
        // The automatic flag is read before both pending values are cleared. Clearing first would
        // lose which kind of change was confirmed.
        val wasAuto = readAutoPending(pendingAutoMode)
        setPendingServer(pendingServerId, null)
        setAutoPending(pendingAutoMode, false)
        // The list closes before the change is applied, so the restored page is what shows while
        // reconnection proceeds.
        closeServers(serversVisible, serversReturnPage, pageKey)
        // An automatic request takes precedence over any pending server id. The mode is sent only
        // if it is not already AUTO.
        if (wasAuto) {
            if (state.connectionMode != VpnConnectionMode.AUTO) {
                onModeChange(VpnConnectionMode.AUTO)
            }
        } else if (
            (state.connectionMode != VpnConnectionMode.MANUAL || access.selectedServer != pendingServer) &&
            pendingServer != null
        ) {
            // Sent only when the id differs from the selected server or the mode is not MANUAL.
            // Confirming the server already in use sends nothing.
            onSelectServer(pendingServer)
        }
    }
}

/**
 * One pill in a transport picker. selectable with Role.RadioButton gives it radio semantics for
 * accessibility, and the highlight comes from primaryContainer when selected.
 */
@Composable
fun TransportChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // BoxWithConstraints exposes the pill's maxWidth, which the style choice below reads.
    BoxWithConstraints(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.primaryContainer else Color.Transparent)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // On a narrow pill with a large font scale, fall back to the smaller
        // labelMedium so the label still fits.
        val labelStyle = when {
            maxWidth < 100.dp && LocalDensity.current.fontScale > 1.15f -> MaterialTheme.typography.labelMedium
            maxWidth < 100.dp -> MaterialTheme.typography.labelLarge
            else -> MaterialTheme.typography.labelLarge
        }
        // Disabled pills keep their color at 45% alpha. Selected ones use primary and semi-bold
        // weight.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp),
            color = (if (selected) colors.primary else colors.onSurfaceVariant).copy(alpha = if (enabled) 1f else 0.45f),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 2,
            style = labelStyle,
        )
    }
}

/**
 * Compact mode puts label and value side by side in small type. The full layout stacks the
 * formatted value in titleMedium above its label.
 */
@Composable
fun TrafficStat(label: String, bytes: Long, icon: GramIconType, compact: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        GramIcon(
            kind = icon,
            color = colors.primary,
            modifier = Modifier.size(if (compact) 16.dp else 18.dp),
        )
        Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
        if (compact) {
            Text(label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(4.dp))
            Text(formatBytes(bytes), style = MaterialTheme.typography.labelMedium)
        } else {
            Column {
                Text(formatBytes(bytes), style = MaterialTheme.typography.titleMedium)
                Text(label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Binary steps of 1024 with one decimal place. Example: 1,572,864 bytes is at least 1,048,576,
 * giving 1.5 МБ. String.format uses the default locale, so the decimal separator follows the
 * device.
 */
private fun formatBytes(bytes: Long): String {
    // Negative counts are clamped, so they show as 0 Б.
    val safe = bytes.coerceAtLeast(0)
    return when {
        safe >= 1_073_741_824 -> String.format("%.1f ГБ", safe / 1_073_741_824.0)
        safe >= 1_048_576 -> String.format("%.1f МБ", safe / 1_048_576.0)
        safe >= 1024 -> String.format("%.1f КБ", safe / 1024.0)
        else -> "$safe Б"
    }
}

/**
 * Draws the app mark from a drawable. contentDescription is null, so accessibility services skip
 * it as decorative.
 */
@Composable
fun GramMark(modifier: Modifier) {
    Image(
        painter = painterResource(id = R.drawable.ic_gram),
        contentDescription = null,
        modifier = modifier,
    )
}

// Line icons drawn in relative coordinates, so they scale with the canvas size.
@Composable
fun GramIcon(
    kind: GramIconType,
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier = modifier) {
        // The stroke is one twelfth of the width. Example: a 24 dp icon draws 2 dp lines.
        val stroke = size.width / 12f
        // Maps fractions of the canvas to pixels. Example: point(0.5f, 0.08f) on a 24 by 24 canvas
        // is (12, 1.92).
        fun point(x: Float, y: Float) = Offset(size.width * x, size.height * y)
        when (kind) {
            GramIconType.POWER -> {
                // Angles start at three o'clock and grow clockwise. The arc runs from -48° to
                // 228°, leaving an 84° gap centered at -90°, the top, where the vertical bar below
                // is drawn.
                drawArc(
                    color = color,
                    startAngle = -48f,
                    sweepAngle = 276f,
                    useCenter = false,
                    topLeft = point(0.15f, 0.15f),
                    size = androidx.compose.ui.geometry.Size(size.width * 0.7f, size.height * 0.7f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                drawLine(color, point(0.5f, 0.08f), point(0.5f, 0.48f), stroke, StrokeCap.Round)
            }
            GramIconType.ADD -> {
                drawLine(color, point(0.2f, 0.5f), point(0.8f, 0.5f), stroke, StrokeCap.Round)
                drawLine(color, point(0.5f, 0.2f), point(0.5f, 0.8f), stroke, StrokeCap.Round)
            }
            GramIconType.SETTINGS -> {
                drawCircle(color, radius = size.width * 0.30f, style = Stroke(stroke))
                drawCircle(color, radius = size.width * 0.10f, style = Stroke(stroke))
                // Eight spokes, 45° apart, each running from radius 0.30 to 0.42 of the width,
                // outside the outer ring.
                for (index in 0 until 8) {
                    val angle = index * Math.PI / 4
                    drawLine(
                        color,
                        point(0.5f + (kotlin.math.cos(angle)).toFloat() * 0.30f, 0.5f + (kotlin.math.sin(angle)).toFloat() * 0.30f),
                        point(0.5f + (kotlin.math.cos(angle)).toFloat() * 0.42f, 0.5f + (kotlin.math.sin(angle)).toFloat() * 0.42f),
                        stroke,
                        StrokeCap.Round,
                    )
                }
            }
            GramIconType.GLOBE -> {
                drawCircle(color, radius = size.width * 0.37f, style = Stroke(stroke))
                // A narrow oval spanning 0.32 to 0.68 across and 0.13 to 0.87 down draws the
                // meridian, drawn thinner than the outer circle.
                drawOval(color, point(0.32f, 0.13f), androidx.compose.ui.geometry.Size(size.width * 0.36f, size.height * 0.74f), style = Stroke(stroke * 0.75f))
                drawLine(color, point(0.13f, 0.5f), point(0.87f, 0.5f), stroke * 0.75f)
            }
            GramIconType.IMPORT -> {
                drawLine(color, point(0.5f, 0.12f), point(0.5f, 0.62f), stroke, StrokeCap.Round)
                // The arrowhead's tip at 0.63 sits just below the shaft end at 0.62, so the round
                // caps join.
                val arrow = Path().apply {
                    moveTo(size.width * 0.30f, size.height * 0.43f)
                    lineTo(size.width * 0.50f, size.height * 0.63f)
                    lineTo(size.width * 0.70f, size.height * 0.43f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
                // The tray is an open U: its sides rise from 0.85 to 0.65, and there is no top
                // edge.
                val tray = Path().apply {
                    moveTo(size.width * 0.20f, size.height * 0.65f)
                    lineTo(size.width * 0.20f, size.height * 0.85f)
                    lineTo(size.width * 0.80f, size.height * 0.85f)
                    lineTo(size.width * 0.80f, size.height * 0.65f)
                }
                drawPath(tray, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.SHIELD -> {
                val shield = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.08f)
                    lineTo(size.width * 0.82f, size.height * 0.22f)
                    lineTo(size.width * 0.80f, size.height * 0.58f)
                    // Two quadratic curves meet at the bottom point (0.50, 0.92) to round the
                    // lower sides, and close() joins the last side back to the top.
                    quadraticTo(size.width * 0.70f, size.height * 0.82f, size.width * 0.50f, size.height * 0.92f)
                    quadraticTo(size.width * 0.30f, size.height * 0.82f, size.width * 0.20f, size.height * 0.58f)
                    lineTo(size.width * 0.18f, size.height * 0.22f)
                    close()
                }
                drawPath(shield, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.CHEVRON_RIGHT -> {
                val arrow = Path().apply {
                    moveTo(size.width * 0.38f, size.height * 0.22f)
                    lineTo(size.width * 0.66f, size.height * 0.50f)
                    lineTo(size.width * 0.38f, size.height * 0.78f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.BACK -> {
                drawLine(color, point(0.2f, 0.5f), point(0.8f, 0.5f), stroke, StrokeCap.Round)
                val arrow = Path().apply {
                    moveTo(size.width * 0.47f, size.height * 0.22f)
                    lineTo(size.width * 0.20f, size.height * 0.50f)
                    lineTo(size.width * 0.47f, size.height * 0.78f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.CHECK -> {
                val check = Path().apply {
                    moveTo(size.width * 0.20f, size.height * 0.51f)
                    lineTo(size.width * 0.42f, size.height * 0.73f)
                    lineTo(size.width * 0.80f, size.height * 0.28f)
                }
                drawPath(check, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.DOWN, GramIconType.UP -> {
                // One path serves both arrows. sign is 1 for DOWN and -1 for UP, flipping every
                // vertical offset around the center.
                val sign = if (kind == GramIconType.DOWN) 1f else -1f
                drawLine(color, point(0.5f, 0.5f - 0.30f * sign), point(0.5f, 0.5f + 0.30f * sign), stroke, StrokeCap.Round)
                val arrow = Path().apply {
                    // Example for DOWN: the shaft runs from 0.2 to 0.8, the tip is at 0.8 and the
                    // wings at 0.55. For UP the tip is at 0.2 and the wings at 0.45.
                    moveTo(size.width * 0.25f, size.height * (0.5f + 0.30f * sign - 0.25f * sign))
                    lineTo(size.width * 0.50f, size.height * (0.5f + 0.30f * sign))
                    lineTo(size.width * 0.75f, size.height * (0.5f + 0.30f * sign - 0.25f * sign))
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
    }
}
