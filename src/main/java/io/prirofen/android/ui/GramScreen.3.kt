package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.diagnostics.DiagnosticReport
import io.prirofen.android.vpn.VpnState

@Composable
fun GramScreen(
    vpnState: VpnState,
    accessState: AccessState,
    diagnosticReport: DiagnosticReport,
    serverPings: Map<String, Long>,
    serversLoading: Boolean,
    serversRefreshing: Boolean,
    accessLoading: Boolean,
    activationLoading: Boolean,
    appVersion: String,
    settingsDetailContent: (@Composable (onBack: () -> Unit) -> Unit)?,
    settingsTariffsContent: (@Composable (onPicked: (Boolean) -> Unit) -> Unit)?,
    onProtectionRetry: () -> Unit,
    onRefreshDiagnostics: () -> Unit,
    onCopyDiagnostics: (String) -> Unit,
    onServerSelected: (String) -> Unit,
    onAutoServer: (Boolean) -> Unit,
    onTariffsEmpty: () -> Unit,
    onRestoreProfile: (String) -> Unit,
    onResetProfile: () -> Unit,
    onLogout: () -> Unit,
    onContactSupport: () -> Unit,
    onDeleteData: () -> Unit,
    onCopyDeviceId: () -> Unit,
    onOpenLink: (String) -> Unit,
    onToggleVpn: () -> Unit,
    onRetryAccess: () -> Unit,
    onActivateAccess: () -> Unit,
) {
    // Navigation state uses remember, not rememberSaveable. After the activity is recreated, every
    // flag resets and the screen starts on "main" again.
    var tariffsRequested by remember { mutableStateOf(false) }
    var serversVisible by remember { mutableStateOf(false) }
    var diagnosticsVisible by remember { mutableStateOf(false) }
    var protectionVisible by remember { mutableStateOf(false) }
    // The back pages default to "main" and are overwritten with currentPage each time the matching
    // overlay opens.
    var protectionBackPage by remember { mutableStateOf("main") }
    var settingsDetailVisible by remember { mutableStateOf(false) }
    var currentPage by remember { mutableStateOf("main") }
    var settingsSection by remember { mutableStateOf(GramPage.SETTINGS) }
    var settingsTariffsVisible by remember { mutableStateOf(false) }
    var settingsTariffsPicked by remember { mutableStateOf(false) }
    var serversBackPage by remember { mutableStateOf("main") }
    var diagnosticsBackPage by remember { mutableStateOf("main") }
    val settingsStateHolder = rememberSaveableStateHolder()
    val mainStateHolder = rememberSaveableStateHolder()
    val colorScheme = MaterialTheme.colorScheme

    // Both the servers overlay callbacks and the page callbacks go through here. Any dismissal,
    // whether a pick, auto or tariffs, restores the page the list was opened from.
    fun closeServers() {
        serversVisible = false
        currentPage = serversBackPage
    }

    // The picked flag is reset here, so the next time tariffs is opened from settings the back
    // button appears again.
    fun closeSettingsTariffs() {
        settingsTariffsPicked = false
        settingsTariffsVisible = false
        currentPage = GramPage.SETTINGS.key
        settingsSection = GramPage.SETTINGS
    }

    // Consuming the scaffold padding as insets stops nested content from applying the same system
    // insets a second time.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Overlays are checked in a fixed priority (protection, settings detail, diagnostics,
            // servers) ahead of currentPage. Opening one never changes currentPage, so closing it
            // returns to the page underneath by restoring the recorded back page.
            if (protectionVisible) {
                GramProtectionPage(
                    vpnState,
                    {
                        protectionVisible = false
                        currentPage = protectionBackPage
                    },
                    onProtectionRetry
                )
            } else if (settingsDetailVisible && settingsDetailContent != null) {
                // This branch needs both the flag and the content. If settingsDetailContent is
                // null, a true flag falls through to the overlays below or to currentPage.
                settingsDetailContent {
                    settingsDetailVisible = false
                    currentPage = GramPage.SETTINGS.key
                }
            } else if (diagnosticsVisible) {
                GramDiagnosticsPage(
                    diagnosticReport,
                    {
                        diagnosticsVisible = false
                        currentPage = diagnosticsBackPage
                    },
                    onRefreshDiagnostics,
                    onCopyDiagnostics
                )
            } else if (serversVisible) {
                // The back label depends on where the servers list was opened from. The list opens
                // from settings or main, and the back page is one of those keys.
                val title = if (serversBackPage == GramPage.SETTINGS.key) "Назад к подключению" else "Назад на главную"
                GramServersPage(
                    vpnState,
                    accessState,
                    serversLoading,
                    serversRefreshing,
                    { closeServers() },
                    { serverId: String ->
                        closeServers()
                        // The overlay is hidden and the back page restored before the selection is
                        // reported, so the callback runs with the underlying page already current.
                        onServerSelected(serverId)
                    },
                    {
                        closeServers()
                        // The servers overlay is closed first, then a tariffs request is raised.
                        // Whichever of the main or settings page is current receives it and clears
                        // it through onTariffsRequestHandled.
                        tariffsRequested = true
                    },
                    {
                        closeServers()
                        onAutoServer(true)
                    },
                    serverPings,
                    title
                )
            } else {
                // Any key other than tariffs or settings, including the initial "main", shows the
                // main page.
                when (currentPage) {
                    GramPage.TARIFFS.key -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Tariffs opened from settings get their own back button until a tariff is picked.
                            if (settingsTariffsVisible && !settingsTariffsPicked) {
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
                                            type = GramIconType.BACK,
                                            color = colorScheme.primary,
                                            modifier = Modifier.size(22.dp)
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text("Назад")
                                    }
                                }
                            }
                            // The weight takes the height left after the optional back button, so
                            // the tariffs content fills the rest of the column.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The picked callback is remembered so its identity stays stable
                                // across recompositions of the tariffs content.
                                settingsTariffsContent?.let { tariffsContent ->
                                    tariffsContent(remember { { picked: Boolean -> settingsTariffsPicked = picked } })
                                    // When tariffs content is supplied, this return skips the
                                    // empty-tariffs page. The empty page is shown only when
                                    // settingsTariffsContent is null.
                                    return@Box
                                }
                                GramEmptyTariffsPage(onTariffsEmpty)
                            }
                        }
                    }

                    GramPage.SETTINGS.key -> {
                        // Settings UI state is saved under the section name. When currentPage
                        // moves to tariffs or main and back, the settings page gets its saved
                        // state again.
                        settingsStateHolder.SaveableStateProvider(settingsSection.name) {
                            GramSettingsPage(
                                vpnState = vpnState,
                                accessState = accessState,
                                accessLoading = accessLoading,
                                serversLoading = serversLoading,
                                serversRefreshing = serversRefreshing,
                                appVersion = appVersion,
                                onRestoreProfile = onRestoreProfile,
                                onResetProfile = onResetProfile,
                                onLogout = onLogout,
                                onContactSupport = onContactSupport,
                                onDeleteData = onDeleteData,
                                onCopyDeviceId = onCopyDeviceId,
                                onOpenLink = onOpenLink,
                                onAutoServer = onAutoServer,
                                onTariffsEmpty = onTariffsEmpty,
                                onOpenTariffs = {
                                    settingsTariffsVisible = true
                                    currentPage = GramPage.TARIFFS.key
                                },
                                onOpenDiagnostics = {
                                    diagnosticsBackPage = currentPage
                                    diagnosticsVisible = true
                                },
                                onOpenProtection = {
                                    protectionBackPage = currentPage
                                    protectionVisible = true
                                },
                                onOpenDetail = settingsDetailContent?.let { { settingsDetailVisible = true } },
                                onOpenServers = {
                                    serversBackPage = currentPage
                                    serversVisible = true
                                },
                                tariffsRequested = tariffsRequested,
                                onTariffsRequestHandled = { tariffsRequested = false }
                            )
                        }
                    }

                    else -> {
                        // The single fixed key keeps the main page's saveable state while
                        // settings, tariffs or an overlay replaces it.
                        mainStateHolder.SaveableStateProvider("main") {
                            GramMainPage(
                                vpnState = vpnState,
                                accessState = accessState,
                                accessLoading = accessLoading,
                                activationLoading = activationLoading,
                                serversLoading = serversLoading,
                                onToggleVpn = onToggleVpn,
                                onRetryAccess = onRetryAccess,
                                onActivateAccess = onActivateAccess,
                                onOpenLink = onOpenLink,
                                onContactSupport = onContactSupport,
                                onLogout = onLogout,
                                onAutoServer = onAutoServer,
                                onTariffsEmpty = onTariffsEmpty,
                                onOpenTariffs = {
                                    settingsTariffsVisible = false
                                    currentPage = GramPage.TARIFFS.key
                                },
                                onOpenSettings = {
                                    settingsSection = GramPage.SETTINGS
                                    currentPage = GramPage.SETTINGS.key
                                },
                                onOpenProtection = {
                                    protectionBackPage = currentPage
                                    protectionVisible = true
                                },
                                onOpenServers = {
                                    serversBackPage = currentPage
                                    serversVisible = true
                                },
                                onOpenDiagnostics = {
                                    diagnosticsBackPage = currentPage
                                    diagnosticsVisible = true
                                },
                                tariffsRequested = tariffsRequested,
                                onTariffsRequestHandled = { tariffsRequested = false }
                            )
                        }
                    }
                }
            }
        }
    }
}
