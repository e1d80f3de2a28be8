package io.prirofen.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.prirofen.android.access.AccessState
import io.prirofen.android.diagnostics.DiagnosticReport
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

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
    val scheme = MaterialTheme.colorScheme
    val connected = state.status == VpnStatus.CONNECTED
    // Controls are locked while the tunnel changes state, an import runs or a login is pending.
    val canControl = !(state.status == VpnStatus.CONNECTING || state.status == VpnStatus.DISCONNECTING) &&
        !importing && !access.busy && !access.waitingForLogin && !access.renewalRequired
    // Access can be changed only while not connected, on top of the general control lock.
    val canEditAccess = canControl && !connected

    // Plain remember: the sheet, the link dialog and its text, the tariff detail flag and a
    // pending server choice are lost on recreation. The page and the overlay flags survive it.
    var addAccess by remember { mutableStateOf(false) }
    var serverList by rememberSaveable { mutableStateOf(false) }
    var diagnostics by rememberSaveable { mutableStateOf(false) }
    var protection by rememberSaveable { mutableStateOf(false) }
    var protectionReturnPage by rememberSaveable { mutableStateOf(GramPage.SETTINGS.key) }
    var appRouting by rememberSaveable { mutableStateOf(false) }
    var linkEntry by remember { mutableStateOf(false) }
    var linkText by remember { mutableStateOf("") }
    var page by rememberSaveable { mutableStateOf(GramPage.MAIN.key) }
    var settingsRoute by rememberSaveable { mutableStateOf(GramSettingsRoute.ROOT) }
    // Holds the keys of parent settings routes, deepest last. It is an ArrayList of strings so it
    // can be saved.
    var settingsParents by rememberSaveable { mutableStateOf(arrayListOf<String>()) }
    var settingsReturnToMain by rememberSaveable { mutableStateOf(false) }
    var settingsTariffs by rememberSaveable { mutableStateOf(false) }
    var tariffDetailVisible by remember { mutableStateOf(false) }
    var serverListReturnPage by rememberSaveable { mutableStateOf(GramPage.MAIN.key) }
    var diagnosticsReturnPage by rememberSaveable { mutableStateOf(GramPage.SETTINGS.key) }
    var pendingServerId by remember { mutableStateOf<String?>(null) }
    var confirmServerAutomatic by remember { mutableStateOf(false) }
    val settingsState = rememberSaveableStateHolder()
    val mainState = rememberSaveableStateHolder()

    // Returns to the page that was current when the list was opened, so it does not always land on
    // the main page.
    fun closeServers() {
        serverList = false
        page = serverListReturnPage
    }

    // Closing tariffs always lands on the settings root, whatever route was open before.
    fun closeSettingsTariffs() {
        tariffDetailVisible = false
        settingsTariffs = false
        page = GramPage.SETTINGS.key
        settingsRoute = GramSettingsRoute.ROOT
    }

    fun backInSettings() {
        val previous = settingsParents.lastOrNull()
        // A fresh list is built instead of removing in place: the state holds the same list
        // object, so an in-place edit would not be seen as a change. An empty stack stays empty.
        settingsParents = arrayListOf<String>().apply { addAll(settingsParents); if (isNotEmpty()) removeAt(lastIndex) }
        // An empty stack gives a null parent, which falls back to ROOT, as does a key that matches
        // no route.
        settingsRoute = GramSettingsRoute.entries.firstOrNull { it.key == previous } ?: GramSettingsRoute.ROOT
        // When settings was entered from the main page, backing out of its last level returns to
        // the main page.
        if (settingsReturnToMain && settingsParents.isEmpty()) {
            settingsReturnToMain = false
            page = GramPage.MAIN.key
        }
    }

    // The server list counts as visible only while no other overlay covers it.
    val serverListVisible = serverList && !diagnostics && !protection && !appRouting
    // The callback is read through updated state so a new lambda from the caller does not restart
    // the effect. When the key changes, onDispose reports false before the new value is reported,
    // and leaving composition always ends with false.
    val currentOnServerListVisibilityChange by rememberUpdatedState(onServerListVisibilityChange)
    DisposableEffect(serverListVisible) {
        currentOnServerListVisibilityChange(serverListVisible)
        onDispose { currentOnServerListVisibilityChange(false) }
    }
    val snackbar = remember { SnackbarHostState() }

    // Zero is the initial value and is ignored. Each new value closes every overlay, dialog and
    // settings level and drops the saved state under "main". Sending the same number twice does
    // not run the reset again.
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
            mainState.removeState("main")
            page = GramPage.MAIN.key
        }
    }
    // Clearing waits until the snackbar is dismissed. A new message restarts the effect and
    // cancels the pending clear for the old one.
    LaunchedEffect(importMessage) { importMessage?.let { snackbar.showSnackbar(it); onDismissImportMessage() } }

    // Back closes the topmost layer first: protection, app routing, diagnostics, the server list,
    // tariffs, then one settings level, and finally returns to the main page.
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
            connected = connected,
            onSelectServer = onSelectServer,
            onSelectConnectionMode = onSelectConnectionMode,
            serverLatencies = serverLatencies,
            settingsState = settingsState,
            mainState = mainState,
            onRequestServer = { id, automatic ->
                pendingServerId = id
                confirmServerAutomatic = automatic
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

    // The dialog serves both a specific server and a switch to automatic mode. Automatic wins if
    // both are set.
    if (pendingServerId != null || confirmServerAutomatic) {
        val serverId = pendingServerId
        // The choice can only be applied when a profile exists and the target offers a usable transport.
        val serverReady = if (state.profileName != null && !access.subscriptionBlocked) {
            // In automatic mode a managed device needs at least one ready server offering a
            // transport other than BYPASS. Otherwise the locally available transports decide.
            if (confirmServerAutomatic) {
                if (access.managedDevice) {
                    access.servers.any { choice ->
                        choice.readiness == "ready" && choice.protocols.any { it != VpnTransport.BYPASS }
                    }
                } else {
                    state.availableTransports.any { it != VpnTransport.BYPASS }
                }
            } else {
                // A specific server must be ready and list at least one protocol. It must also be
                // compatible with the current choice: AUTO mode, BYPASS selected, BYPASS offered
                // by the server, or the selected transport listed.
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
            // Without a profile, or with a blocked subscription, nothing can be applied.
            false
        }
        AlertDialog(
            onDismissRequest = {
                pendingServerId = null
                confirmServerAutomatic = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (canControl && serverReady) {
                            if (confirmServerAutomatic) {
                                onSelectConnectionMode(VpnConnectionMode.AUTO)
                            } else if (serverId != null) {
                                onSelectServer(serverId)
                            }
                        }
                        confirmServerAutomatic = false
                        pendingServerId = null
                        if (serverList) closeServers()
                    },
                    modifier = Modifier.testTag("settings-server-confirm"),
                    enabled = canControl && serverReady
                ) { Text("Выбрать") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingServerId = null
                        confirmServerAutomatic = false
                    },
                    modifier = Modifier.testTag("settings-server-cancel")
                ) { Text("Отмена") }
            },
            title = { Text("Смена сервера") },
            text = { Text("Применить выбранный сервер?") }
        )
    }

    LaunchedEffect(access.message) { access.message?.let { snackbar.showSnackbar(it); onClearAccessMessage() } }

    // Shown only while a login is pending and a URL exists. The renewal case reuses the same
    // dialog with different text.
    if (access.waitingForLogin && access.loginQrUrl != null) {
        val loginQrUrl = access.loginQrUrl
        // Keyed on the URL, so the 256×256 bitmap, 65,536 setPixel calls, is rebuilt only when the
        // URL changes.
        val qr = remember(loginQrUrl) {
            val matrix = MultiFormatWriter().encode(access.loginQrUrl, BarcodeFormat.QR_CODE, 256, 256)
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply {
                for (y in 0 until 256) {
                    for (x in 0 until 256) {
                        // Set modules are drawn black on white.
                        setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }.asImageBitmap()
        }
        AlertDialog(
            onDismissRequest = onCancelLogin,
            confirmButton = { TextButton(onClick = onCancelLogin) { Text("Отмена") } },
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

    if (addAccess) {
        // Opens fully expanded, with no half-height stop.
        ModalBottomSheet(
            onDismissRequest = { addAccess = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = scheme.surface
        ) {
            // Every action in the sheet follows canEditAccess, so it is inert while connected or
            // locked.
            AddAccessSheet(
                scheme = scheme,
                access = access,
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

    if (linkEntry) {
        // Every way of closing clears the typed text, so the next entry starts empty.
        AlertDialog(
            onDismissRequest = {
                linkEntry = false
                linkText = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onLink(linkText)
                        linkEntry = false
                        linkText = ""
                    },
                    enabled = linkText.isNotBlank()
                ) { Text("Добавить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    linkEntry = false
                    linkText = ""
                }) { Text("Отмена") }
            },
            title = { Text("Ссылка доступа") },
            text = {
                OutlinedTextField(
                    value = linkText,
                    onValueChange = { linkText = it },
                    label = { Text("Ссылка") },
                    maxLines = 4
                )
            }
        )
    }
}
