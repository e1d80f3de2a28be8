package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport

// Settings screen: shows the page for the current route plus the logout and reconnect confirmations.
@Composable
fun GramSettingsPage(
    state: VpnState,
    access: AccessState,
    dark: Boolean,
    canChange: Boolean,
    canImport: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onAddAccess: () -> Unit,
    onOpenLicenses: () -> Unit,
    onCheckUpdates: (() -> Unit)?,
    onOpenDiagnostics: () -> Unit = {},
    onOpenProtection: () -> Unit = {},
    onOpenAppRouting: () -> Unit = {},
    route: GramSettingsRoute,
    onNavigate: (GramSettingsRoute) -> Unit,
    onBack: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenTariffs: () -> Unit,
    onSelectTransport: (VpnTransport) -> Unit,
    onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    excludedAppsSummary: String? = null
) {
    // rememberSaveable keeps the logout dialog open across activity recreation. The pending
    // reconnect fields use plain remember and reset to closed instead.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    var pendingTransport by remember { mutableStateOf<VpnTransport?>(null) }
    var pendingConnectionMode by remember { mutableStateOf(false) }
    // Computed once per composition and shared by the connection page, the protocol page and the
    // reconnect dialog, so all three see the same transport list.
    val protocol = settingsManualTransports(state, access)
    // The active profile may only be changed when a profile is loaded and the subscription is not blocked.
    val canToggleCurrent = canChange && state.profileName != null && !access.subscriptionBlocked
    when (route) {
        GramSettingsRoute.ROOT -> SettingsIndex(state, access, dark, excludedAppsSummary, onNavigate, onOpenProtection, onOpenAppRouting, onOpenDiagnostics)
        GramSettingsRoute.ACCOUNT -> SettingsDetailPage("Аккаунт и подписка", "settings-account-page", onBack) {
            SettingsAccountContent(state, access, onLogin, onCancelLogin, onActivate, onOpenTariffs, { confirmLogout = true })
        }
        GramSettingsRoute.CONNECTION -> SettingsDetailPage("Подключение", "settings-connection-page", onBack) {
            SettingsConnectionContent(state, access, protocol, canToggleCurrent, canChange, onSelectConnectionMode, onSelectTransport, onNavigate, onOpenServers, { pendingConnectionMode = true }, { pendingTransport = it }, this)
        }
        GramSettingsRoute.PROTOCOL -> SettingsDetailPage("Протокол", "settings-protocol-page", onBack) {
            SettingsProtocolContent(protocol, state, access, canChange, canToggleCurrent, onSelectTransport, { pendingTransport = it }, this)
        }
        GramSettingsRoute.APPEARANCE -> SettingsDetailPage("Оформление", "settings-appearance-page", onBack) {
            SettingsNote("Выберите комфортную тему интерфейса.")
            SettingsGroup(modifier = Modifier.selectableGroup()) {
                // Each option fires onDarkChange only when it changes the theme, so tapping the
                // already-selected option does nothing.
                SettingsChoiceRow("Светлая", "Светлый фон и спокойные акценты", !dark, tag = "settings-theme-light") { if (dark) onDarkChange(false) }
                SettingsDivider()
                SettingsChoiceRow("Тёмная", "Приглушённые поверхности", dark, tag = "settings-theme-dark") { if (!dark) onDarkChange(true) }
            }
            SettingsGroup("Предпросмотр") { SettingsPreview() }
            SettingsNote("Тема применяется сразу и сохраняется на этом устройстве.")
        }
        GramSettingsRoute.ACCESS -> SettingsDetailPage("Доступ к VPN", "settings-access-page", onBack) {
            SettingsAccessContent(state, canImport, onAddAccess, access, onNavigate, this)
        }
        GramSettingsRoute.ABOUT -> SettingsDetailPage("О приложении", "settings-about-page", onBack) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                GramMark(Modifier.size(64.dp))
                Text("Gram VPN", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Medium)
                // The same version text also appears in the Updates note and the About row of the
                // index. Change all three together.
                Text("Версия 0.4.17", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Rows with icons are separated by 60.dp dividers. The Technologies group below has no
            // icons and uses the default divider.
            SettingsGroup { SettingsRow("Обновления", "Проверить новую версию", icon = SettingsIcon.DOWNLOAD, tag = "settings-updates") { onNavigate(GramSettingsRoute.UPDATES) }; SettingsDivider(60.dp); SettingsRow("Лицензии открытого ПО", icon = SettingsIcon.DOCUMENT, tag = "settings-licenses", onClick = onOpenLicenses) }
            SettingsGroup("Технологии") { SettingsRow("Ядро", null, "Xray ${state.coreVersion}"); SettingsDivider(); SettingsRow("Транспорты", "XHTTP · VLESS · Hysteria 2 · OpenFlux") }
        }
        GramSettingsRoute.UPDATES -> SettingsDetailPage("Обновления", "settings-updates-page", onBack) {
            SettingsNote("Установленная версия — 0.4.17.")
            SettingsGroup { SettingsRow("Обновления Gram VPN", if (onCheckUpdates == null) "Проверка обновлений недоступна в этой сборке." else "Проверьте, доступна ли новая версия приложения.", icon = SettingsIcon.DOWNLOAD) }
            // The button is disabled when no update checker is supplied, matching the subtitle
            // above. The safe call covers the null case anyway.
            SettingsAction("Проверить обновления", onCheckUpdates != null, "settings-check-updates") { onCheckUpdates?.invoke() }
        }
    }
    // Wording rule: "log out" when no renewal is required and the user is signed in or the access
    // is not invite-based; otherwise the action is worded as deleting saved access.
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        title = { Text(if (!access.renewalRequired && (access.signedIn || !access.invitedAccess)) "Выйти из аккаунта?" else "Удалить сохранённый доступ?") },
        text = { Text("VPN на этом устройстве перестанет работать до повторного входа.") },
        confirmButton = { TextButton({ confirmLogout = false; onLogout() }, Modifier.testTag("settings-logout-confirm")) { Text(if (!access.renewalRequired && (access.signedIn || !access.invitedAccess)) "Выйти" else "Удалить доступ", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton({ confirmLogout = false }, Modifier.testTag("settings-logout-cancel")) { Text("Отмена") } }
    )
    // Either pending change opens the same dialog. Every way out clears both fields, so a
    // dismissed transport choice cannot leak into a later connection-mode confirmation.
    if (pendingTransport != null || pendingConnectionMode) AlertDialog(
        onDismissRequest = { pendingTransport = null; pendingConnectionMode = false },
        title = { Text("Переподключить VPN?") },
        text = { Text("Новые настройки применятся после переподключения.") },
        confirmButton = { SettingsReconnectConfirm(canToggleCurrent, state, onSelectConnectionMode, protocol, onSelectTransport, pendingConnectionMode, pendingTransport) { pendingTransport = null; pendingConnectionMode = false } },
        dismissButton = { TextButton({ pendingTransport = null; pendingConnectionMode = false }, Modifier.testTag("settings-reconnect-cancel")) { Text("Отмена") } }
    )
}

@Composable
private fun SettingsDetailPage(title: String, tag: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Padding sits outside verticalScroll, so the insets stay fixed while the header and content
    // scroll inside them. The tag covers the whole page.
    Column(Modifier.testTag(tag).padding(horizontal = 16.dp, vertical = 12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { SettingsGlyph(SettingsIcon.BACK, MaterialTheme.colorScheme.onSurface) }
            Spacer(Modifier.width(4.dp))
            // weight(1f) lets the title take the width left after the back button and spacer.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Normal)
        }
        content()
    }
}

@Composable
private fun SettingsIndex(
    state: VpnState,
    access: AccessState,
    dark: Boolean,
    excludedAppsSummary: String?,
    onNavigate: (GramSettingsRoute) -> Unit,
    onOpenProtection: () -> Unit,
    onOpenAppRouting: () -> Unit,
    onOpenDiagnostics: () -> Unit
) {
    // Priority: a signed-in account shows its email or a generic label, then invite access, then
    // no access.
    val accountValue = when {
        access.signedIn -> access.email ?: "аккаунт"
        access.invitedAccess -> "Доступ по приглашению"
        else -> "Нет доступа"
    }
    // True only when the access is licensed and can use the VPN. It selects the diagnostics
    // subtitle.
    val darkMode = access.licensed && access.canUseVpn
    SettingsNote("Аккаунт, подключение и сведения.")
    SettingsGroup(title = "Gram VPN") {
        SettingsRow("Аккаунт и подписка", accountValue, if (access.subscriptionBlocked) SettingsBadge.WARNING else null, SettingsIcon.PERSON, true, "settings-account") { onNavigate(GramSettingsRoute.ACCOUNT) }
        // Only PER_APP is shown as per-app; every other mode is shown as all traffic.
        SettingsDivider(60.dp); SettingsRow("Подключение", "CleanTunnel · ${if (state.connectionMode == VpnConnectionMode.PER_APP) "по приложениям" else "весь трафик"}", icon = SettingsIcon.SHIELD, chevron = true, tag = "settings-connection") { onNavigate(GramSettingsRoute.CONNECTION) }
        SettingsDivider(60.dp); SettingsRow("Защита в сети", "Мобильные сети: авто", icon = SettingsIcon.SHIELD, chevron = true, tag = "settings-protection") { onOpenProtection() }
        SettingsDivider(60.dp); SettingsRow("Исключённые приложения", excludedAppsSummary ?: "Изменение в разработке", icon = SettingsIcon.SHIELD, chevron = true, tag = "settings-apps") { onOpenAppRouting() }
        SettingsDivider(60.dp); SettingsRow("Доступ к VPN", "Тариф, ключ или приглашение", SettingsBadge.PRESENT, SettingsIcon.KEY, true, "settings-access") { onNavigate(GramSettingsRoute.ACCESS) }
        SettingsDivider(60.dp); SettingsRow("Внешний вид", if (dark) "Тёмная" else "Светлая", icon = SettingsIcon.SUN, chevron = true, tag = "settings-appearance") { onNavigate(GramSettingsRoute.APPEARANCE) }
    }
    SettingsGroup(title = "Сведения") {
        SettingsRow("О приложении", "Версия 0.4.17", null, SettingsIcon.INFO, true, "settings-about") { onNavigate(GramSettingsRoute.ABOUT) }
        SettingsDivider(60.dp); SettingsRow("Диагностика", if (darkMode) "Журнал и чек-лист" else "Русский", SettingsBadge.INFO, SettingsIcon.DIAGNOSTICS, true, "settings-diagnostics") { onOpenDiagnostics() }
        SettingsDivider(60.dp); SettingsRow("Язык приложения", "Русский", null, SettingsIcon.GLOBE, enabled = false, tag = "settings-language")
    }
}

@Composable
private fun ColumnScope.SettingsAccountContent(state: VpnState, access: AccessState, onLogin: () -> Unit, onCancel: () -> Unit, onActivate: () -> Unit, onNewTariff: () -> Unit, onConfirmLogout: () -> Unit) {
    // Tariff text falls back from profile name to the trial label when signed in, then to the
    // server message, then to "not loaded". The badge is ACTIVE whenever a profile is loaded;
    // otherwise it is WARNING only if the subscription is blocked.
    SettingsGroup { access.email?.let { SettingsRow("Аккаунт", it, icon = SettingsIcon.EMAIL) } ; SettingsRow("Тариф", state.profileName ?: if (access.signedIn) "Trial 7 дней" else access.serverMessage ?: "Тариф не загружен", state.profileName?.let { SettingsBadge.ACTIVE } ?: if (access.subscriptionBlocked) SettingsBadge.WARNING else null, SettingsIcon.PERSON) ; access.plan?.let { SettingsDivider(); SettingsRow("Доступ", pluralAccessDevices(it.deviceLimit), icon = SettingsIcon.KEY) } }
    // Invite-based access gets no sync row. Otherwise the row appears only when there is a plan,
    // server message, session or block to refresh, and it is disabled while busy.
    if (!access.invitedAccess) SettingsGroup { if (access.plan != null || access.serverMessage != null || access.signedIn || access.subscriptionBlocked) { SettingsRow("Обновить тариф и список устройств", enabled = !access.busy, icon = SettingsIcon.DOWNLOAD, chevron = true, tag = "settings-account-sync", onClick = onActivate) } }
    // Label priority is busy, then signed in, then invited, then renewal required, then plain
    // login. The click handler follows the same order. Without a session or invite, any login in
    // progress is cancelled before a new one starts.
    SettingsAction(when { access.busy -> "Обновляем…"; access.signedIn -> "Выбрать другой тариф"; access.invitedAccess -> "Активировать тариф"; access.renewalRequired -> "Войти и продлить тариф"; else -> "Войти в аккаунт" }, !access.busy, "settings-change-tariff") { if (access.signedIn) onNewTariff() else if (access.invitedAccess) onActivate() else { onCancel(); onLogin() } }
    SettingsAction(if (access.signedIn || !access.invitedAccess) "Выйти из аккаунта" else "Удалить доступ", !access.busy, "settings-logout", onConfirmLogout)
}
