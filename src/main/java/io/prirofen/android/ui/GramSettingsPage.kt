/*
 * Renders a VPN client's settings area in Jetpack Compose. One entry point picks a page from the
 * route it is given. Each page reads VpnState and AccessState and reports user choices through
 * callbacks. The root index reaches detail pages through onNavigate, and every detail page shares
 * one scrolling frame with a back header. Changes that would reconnect wait in MutableState
 * objects created in the entry point, which a confirmation dialog then applies or drops. Helper
 * functions at the end turn access and transport data into display strings and decide which
 * transports manual mode may offer.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState
import io.prirofen.android.ui.GramSettingsRoute.*
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.android.vpn.serverForManualTransport
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
    // rememberSaveable keeps an open logout confirmation across configuration changes. The
    // reconnect states below use plain remember and are lost when the screen is recreated. Child
    // pages receive the State objects themselves, not just their values, so they can open these
    // dialogs.
    val confirmLogoutState = rememberSaveable { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    // Holds the transport the user picked but has not yet confirmed. A non-null value keeps the
    // reconnect dialog open.
    val pendingTransportState = remember { mutableStateOf<VpnTransport?>(null) }
    var pendingTransport by pendingTransportState
    // True while a switch to automatic mode waits for confirmation. It shares the reconnect dialog
    // with pendingTransport.
    val pendingConnectionModeState = remember { mutableStateOf(false) }
    var pendingConnectionMode by pendingConnectionModeState
    // Recomputed on each recomposition and shared by the connection page, the protocol page and
    // the reconnect confirm button, so all three agree on which transports manual mode allows. It
    // is empty when no profile is loaded.
    val availableTransports = settingsManualTransports(state, access)
    // The active profile may only be changed when a profile is loaded and the subscription is not blocked.
    val canToggleCurrent = canChange && state.profileName != null && !access.subscriptionBlocked
    // Each route value maps to exactly one page. Bare names such as CONNECTION, used elsewhere,
    // resolve through the wildcard import of GramSettingsRoute.
    when (route) {
        // The root index gets onNavigate for in-settings routes plus three plain callbacks for
        // screens that are not GramSettingsRoute values.
        GramSettingsRoute.ROOT -> SettingsIndex(state, access, dark, excludedAppsSummary, onNavigate, onOpenProtection, onOpenAppRouting, onOpenDiagnostics)
        // onLogout is not passed here. The page receives confirmLogoutState instead, and onLogout
        // is only called from the confirmation dialog below.
        GramSettingsRoute.ACCOUNT -> SettingsDetailPage("Аккаунт и подписка", "settings-account-page", onBack) {
            settingsAccountPage(state, access, onLogin, onCancelLogin, onActivate, onOpenTariffs, confirmLogoutState)
        }
        GramSettingsRoute.CONNECTION -> SettingsDetailPage("Подключение", "settings-connection-page", onBack) {
            // Receives both pending states, the same ones the reconnect dialog below reads and
            // clears.
            settingsConnectionPage(state, access, availableTransports, canToggleCurrent, canChange, onSelectConnectionMode, onSelectTransport, onNavigate, onOpenServers, pendingConnectionModeState, pendingTransportState)
        }
        GramSettingsRoute.PROTOCOL -> SettingsDetailPage("Протокол", "settings-protocol-page", onBack) {
            settingsProtocolPage(availableTransports, state, access, canChange, canToggleCurrent, onSelectTransport, pendingTransportState)
        }
        GramSettingsRoute.APPEARANCE -> SettingsDetailPage("Оформление", "settings-appearance-page", onBack) {
            SettingsNote("Выберите комфортную тему интерфейса.")
            // selectableGroup marks the two theme rows as a single radio group for accessibility
            // services.
            SettingsGroup(modifier = Modifier.selectableGroup()) {
                // The click calls onDarkChange only when the theme actually changes, so tapping
                // the option that is already selected does nothing.
                SettingsChoiceRow("Светлая", "Светлый фон и спокойные акценты", !dark, testTag = "settings-theme-light") { if (dark) onDarkChange(false) }
                SettingsDivider()
                SettingsChoiceRow("Тёмная", "Приглушённые поверхности", dark, testTag = "settings-theme-dark") { if (!dark) onDarkChange(true) }
            }
            SettingsGroup("Предпросмотр", content = themePreviewContent)
            SettingsNote("Тема применяется сразу и сохраняется на этом устройстве.")
        }
        GramSettingsRoute.ACCESS -> SettingsDetailPage("Доступ к VPN", "settings-access-page", onBack) {
            settingsAccessPage(state, canImport, onAddAccess, access, onNavigate)
        }
        GramSettingsRoute.ABOUT -> SettingsDetailPage("О приложении", "settings-about-page", onBack) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                GramMark(Modifier.size(64.dp))
                Text("Gram VPN", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Medium)
                Text("Версия 0.4.17", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Updates opens an in-app route through onNavigate. Licenses calls onOpenLicenses
            // directly, leaving that screen to the caller.
            SettingsGroup { SettingsRow("Обновления", "Проверить новую версию", icon = SettingsIcon.DOWNLOAD, testTag = "settings-updates") { onNavigate(GramSettingsRoute.UPDATES) }; SettingsDivider(60.dp); SettingsRow("Лицензии открытого ПО", icon = SettingsIcon.DOCUMENT, testTag = "settings-licenses", onClick = onOpenLicenses) }
            SettingsGroup("Технологии") { SettingsRow("Ядро", null, "Xray ${state.coreVersion}"); SettingsDivider(); SettingsRow("Транспорты", "XHTTP · VLESS · Hysteria 2 · OpenFlux") }
        }
        GramSettingsRoute.UPDATES -> SettingsDetailPage("Обновления", "settings-updates-page", onBack) {
            SettingsNote("Установленная версия — 0.4.17.")
            // A null onCheckUpdates means the build offers no update check. The subtitle here and
            // the action below both depend on that null.
            SettingsGroup { SettingsRow("Обновления Gram VPN", if (onCheckUpdates == null) "Проверка обновлений недоступна в этой сборке." else "Проверьте, доступна ли новая версия приложения.", icon = SettingsIcon.DOWNLOAD) }
            // The button is disabled when onCheckUpdates is null. The safe call is still required
            // because the parameter type is nullable.
            SettingsAction("Проверить обновления", onCheckUpdates != null, "settings-check-updates") { onCheckUpdates?.invoke() }
        }
    }
    // One condition picks the title, body and confirm label. A signed-in user, or anyone with
    // neither a pending renewal nor invited access, sees logout wording; everyone else sees
    // wording about deleting saved access. For example, renewalRequired true always gives the
    // delete wording. Confirming closes the dialog before onLogout is called.
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        title = { Text(if (!access.renewalRequired && (access.signedIn || !access.invitedAccess)) "Выйти из аккаунта?" else "Удалить сохранённый доступ?") },
        text = if (!access.renewalRequired && (access.signedIn || !access.invitedAccess)) { { Text("VPN на этом устройстве перестанет работать до повторного входа.") } } else removeAccessWarningText,
        confirmButton = { TextButton({ confirmLogout = false; onLogout() }, Modifier.testTag("settings-logout-confirm")) { Text(if (!access.renewalRequired && (access.signedIn || !access.invitedAccess)) "Выйти" else "Удалить доступ", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton({ confirmLogout = false }, Modifier.testTag("settings-logout-cancel"), content = logoutCancelButtonLabel) }
    )
    // Opens when either a transport or automatic mode is pending. Every way of dismissing clears
    // both, so a stale choice cannot come back the next time the dialog opens.
    if (pendingTransport != null || pendingConnectionMode) AlertDialog(
        onDismissRequest = { pendingTransport = null; pendingConnectionMode = false },
        title = reconnectDialogTitle,
        text = reconnectDialogText,
        confirmButton = { reconnectConfirmContent(canToggleCurrent, state, onSelectConnectionMode, availableTransports, onSelectTransport, pendingConnectionModeState, pendingTransportState) },
        dismissButton = { TextButton({ pendingTransport = null; pendingConnectionMode = false }, Modifier.testTag("settings-reconnect-cancel"), content = reconnectCancelButtonLabel) }
    )
}

/**
 * Access page. It shows whether a profile is loaded, the add-or-replace button, a single note
 * explaining the button's state, and a link to the account page. accessActionsEnabled affects only
 * that button.
 */
@Composable
private fun ColumnScope.settingsAccessPage(
    vpnState: VpnState,
    accessActionsEnabled: Boolean,
    onAddAccess: () -> Unit,
    accessState: AccessState,
    onNavigate: (GramSettingsRoute) -> Unit,
) {
    SettingsNote("Профиль содержит серверы и параметры вашего подключения.")

    SettingsGroup(title = "Текущий доступ") {
        SettingsRow(
            title = "Профиль",
            subtitle = vpnState.profileName ?: "Добавьте доступ, чтобы подключиться.",
            value = if (vpnState.profileName != null) "Добавлен" else "Нет",
        )
        // The source row appears only on managed devices with no pending renewal. This early
        // return skips the divider and the row but leaves the rest of the page untouched.
        if (!accessState.managedDevice || accessState.renewalRequired) return@SettingsGroup
        SettingsDivider()
        SettingsRow(
            title = "Источник",
            value = if (accessState.invitedAccess) "Приглашение" else "Аккаунт Gram VPN",
        )
    }
    // One button both adds and replaces access. Its label depends on whether profileName is set,
    // and onAddAccess receives the click in both cases.
    SettingsAction(
        text = if (vpnState.profileName == null) {
            "Добавить доступ"
        } else {
            "Заменить доступ"
        },
        enabled = accessActionsEnabled,
        testTag = "settings-add-access",
        onClick = onAddAccess,
    )

    // Exactly one note is shown, picked in priority order: pending renewal, then a connected VPN,
    // then disabled actions, and otherwise the list of ways to add access. A connected VPN shows
    // the disconnect warning even when actions are enabled.
    if (accessState.renewalRequired) {
        SettingsNote(
            "Сначала подтвердите доступ в разделе аккаунта.",
            warning = true,
        )
    } else {
        if (vpnState.status == VpnStatus.CONNECTED) {
            SettingsNote(
                "Для добавления или замены доступа сначала отключите VPN.",
                warning = true,
            )
        } else if (!accessActionsEnabled) {
            SettingsNote(
                "Дождитесь завершения текущей операции, чтобы добавить или заменить доступ.",
                warning = true,
            )
        } else {
            SettingsNote(
                "Можно войти в аккаунт, вставить ссылку или данные из буфера, сканировать QR-код или импортировать JSON-файл.",
            )
        }
    }

    SettingsGroup {
        SettingsRow(
            title = "Аккаунт и подписка",
            subtitle = "Получить доступ из аккаунта",
            icon = SettingsIcon.ACCOUNT,
            testTag = "settings-access-account",
            onClick = { onNavigate(GramSettingsRoute.ACCOUNT) },
        )
    }
}

private fun onAddAccessConfirmed(
    openFilePicker: () -> Unit,
    onConfirmedChange: (Boolean) -> Unit,
) {
    onConfirmedChange(false)
    openFilePicker()
}

/**
 * Confirm button of the reconnect dialog; in GramSettingsPage its connected argument is
 * canToggleCurrent. It reads the pending choice, clears both pending states first so any click
 * closes the dialog, then applies at most one change, with automatic mode taking priority over a
 * pending transport.
 */
@Composable
private fun reconnectConfirmContent(
    connected: Boolean,
    vpnState: VpnState,
    selectVpnConnectionMode: (VpnConnectionMode) -> Unit,
    transports: Set<VpnTransport>,
    selectTransport: (VpnTransport) -> Unit,
    pendingAutomaticState: MutableState<Boolean>,
    pendingTransportState: MutableState<VpnTransport?>,
) {
    var pendingAutomatic by pendingAutomaticState
    var pendingTransport by pendingTransportState
    // Enabled only when connected is true and there is something valid to apply: automatic mode
    // pending, or a pending transport still in transports. If the available set shrinks after the
    // choice and drops that transport, the button stays disabled.
    val confirmEnabled = connected && (
        pendingAutomatic ||
            pendingTransport?.let { it in transports } == true
        )
    // Automatic mode is applied only when the current mode is not AUTO; otherwise the transport
    // branch runs. selectTransport is called only if the mode is not MANUAL or the target differs
    // from selectedTransport. For example, mode MANUAL with VLESS selected and VLESS pending
    // changes nothing, though the dialog still closes.
    TextButton(
        onClick = {
            val target = pendingTransport
            val automatic = pendingAutomatic
            pendingTransport = null
            pendingAutomatic = false
            if (!connected) return@TextButton
            if (automatic && vpnState.connectionMode != VpnConnectionMode.AUTO) {
                selectVpnConnectionMode(VpnConnectionMode.AUTO)
            } else if (
                target != null &&
                target in transports &&
                (
                    vpnState.connectionMode != VpnConnectionMode.MANUAL ||
                        vpnState.selectedTransport != target
                    )
            ) {
                selectTransport(target)
            }
        },
        modifier = Modifier.testTag("settings-reconnect-confirm"),
        enabled = confirmEnabled,
        content = reconnectConfirmButtonLabel,
    )
}

/**
 * Root settings list: a heading, the account row and two groups whose value column summarizes
 * current state. Rows for settings routes call onNavigate, while protection, app routing and
 * diagnostics use their own callbacks.
 */
@Composable
private fun SettingsIndex(
  state: VpnState,
  accessState: AccessState,
  dark: Boolean,
  excludedAppsSummary: String?,
  onNavigate: (GramSettingsRoute) -> Unit,
  onOpenProtection: () -> Unit,
  onOpenAppRouting: () -> Unit,
  onOpenDiagnostics: () -> Unit,
) {
  // Read once here and passed to the account row, so the row does not look it up again.
  val cs = MaterialTheme.colorScheme
  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .testTag("settings-page")
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .padding(top = 20.dp, bottom = 28.dp),
    verticalArrangement = Arrangement.spacedBy(24.dp),
  ) {
    // The heading semantics let screen readers jump straight to the page title.
    Text(
      "Настройки",
      style =
        MaterialTheme.typography.headlineLarge.copy(
          fontSize = 34.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = (-1).sp,
        ),
      modifier = Modifier.semantics { heading() },
    )
    SettingsGroup {
      settingsIndexAccountItem(onNavigate, cs, accessState)
    }
    SettingsGroup("VPN") {
      // Without a profile the summary shows the no-access text whatever the mode. Otherwise AUTO
      // shows as automatic, and any other mode shows the title of the selected transport.
      SettingsRow(
        value =
          when {
            state.profileName == null -> "Нет доступа"
            state.connectionMode == VpnConnectionMode.AUTO -> "Авто"
            else -> settingsTitle(state.selectedTransport)
          },
        title = "Подключение",
        subtitle = "Режим, протокол и сервер",
        icon = SettingsIcon.CONNECTION,
        testTag = "settings-connection",
        onClick = { onNavigate(CONNECTION) },
      )
      SettingsDivider(60.dp)
      SettingsRow(
        value =
          when (state.systemAlwaysOn) {
            true -> "Вкл."
            false -> "Выкл."
            null -> "Проверить"
          },
        title = "Постоянная защита",
        subtitle = "При перезапуске и потере связи",
        icon = SettingsIcon.SHIELD,
        testTag = "open-protection",
        onClick = onOpenProtection,
      )
      SettingsDivider(60.dp)
      SettingsRow(
        value = excludedAppsSummary ?: "Изменение в разработке",
        title = "Приложения без VPN",
        subtitle = "Исключения для приложений",
        icon = SettingsIcon.APPS,
        testTag = "open-app-routing",
        onClick = onOpenAppRouting,
      )
      SettingsDivider(60.dp)
      SettingsRow(
        value = if (state.profileName != null) "Добавлен" else "Нет",
        title = "Доступ к VPN",
        subtitle = "Профиль и способы добавления",
        icon = SettingsIcon.ACCESS,
        testTag = "settings-access",
        onClick = { onNavigate(ACCESS) },
      )
    }
    SettingsGroup("Приложение") {
      SettingsRow(
        value = if (dark) "Тёмное" else "Светлое",
        title = "Оформление",
        icon = SettingsIcon.APPEARANCE,
        testTag = "settings-appearance",
        onClick = { onNavigate(APPEARANCE) },
      )
      SettingsDivider(60.dp)
      SettingsRow(
        title = "Диагностика",
        subtitle = "Отчёт о подключении",
        icon = SettingsIcon.DIAGNOSTICS,
        testTag = "open-diagnostics",
        onClick = onOpenDiagnostics,
      )
      SettingsDivider(60.dp)
      SettingsRow(
        value = "0.4.17",
        title = "О приложении",
        icon = SettingsIcon.INFO,
        testTag = "settings-about",
        onClick = { onNavigate(ABOUT) },
      )
    }
    Text(
      "Gram VPN · 0.4.17",
      style = MaterialTheme.typography.labelSmall,
      color = cs.onSurfaceVariant,
      modifier = Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center,
    )
  }
}

/**
 * Shared frame for every detail page: a full-size scrolling column tagged for tests, with the back
 * header first and the content below, 24 dp apart. The padding comes after verticalScroll, so it
 * sits inside the scrolled content and scrolls away with it.
 */
@Composable
private fun SettingsDetailPage(
    title: String,
    tag: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag(tag)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsPageHeader(title, onBack, "settings-detail-back")
        content()
    }
}

// Account row of the settings index; opens the account page when clicked.
@Composable
private fun ColumnScope.settingsIndexAccountItem(
    onNavigate: (GramSettingsRoute) -> Unit,
    scheme: ColorScheme,
    state: AccessState
) {
    // The whole row acts as one button. clickable gives it the button role, and mergeDescendants
    // makes accessibility services read the icon and both texts as a single element. The row is at
    // least 88 dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .testTag("settings-account")
            .clickable (
                role = Role.Button,
                onClick = { onNavigate(GramSettingsRoute.ACCOUNT) }
            )
            .semantics(mergeDescendants = true) { }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsIconTile(SettingsIcon.ACCOUNT, 46.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Anyone who is signed in, has a renewal in progress or has invited access sees the
            // account title. Only someone with none of these sees the sign-in prompt.
            Text(
                if (state.signedIn || state.renewalRequired || state.invitedAccess) "Аккаунт и подписка" else "Войти в Gram VPN",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                settingsAccountSummary(state),
                color = if (state.renewalRequired || state.subscriptionBlocked) scheme.error else scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
            )
        }
        GramIcon(
            GramIconType.CHEVRON_RIGHT,
            color = scheme.onSurfaceVariant.copy(alpha = 0.6f),
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * Account page body with three exclusive branches: pending renewal, signed in, or signed out,
 * which includes invited access. After the branch, a cancel button appears while a browser login
 * is awaited. A logout group appears for anyone who holds some access.
 */
@Composable
internal fun SettingsAccountContent(
    state: VpnState,
    access: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onOpenTariffs: () -> Unit,
    onLogout: () -> Unit,
) {
    if (access.renewalRequired) {
        Text(
            "Подтвердите доступ",
            modifier = Modifier.testTag("renewal-title"),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // renewalAccount decides between re-confirming the user's own account and confirming with
        // the subscription owner.
        SettingsNote(
            if (access.renewalAccount) {
                "Срок входа истёк. Подтвердите аккаунт и VPN-доступ в браузере. Это устройство сохранится и не займёт новое место."
            } else {
                "Подтвердите VPN-доступ у владельца подписки. Вход в его аккаунт приложению не предоставляется; новое место не требуется."
            },
            warning = true,
        )
        // Disabled while busy or already waiting, so this button cannot start a second browser
        // flow. While waiting, the label switches to the waiting text.
        SettingsAction(
            text = if (access.waitingForLogin) "Ожидаем подтверждение" else "Подтвердить в браузере",
            enabled = !access.busy && !access.waitingForLogin,
            testTag = "renewal-confirm",
            onClick = onLogin,
        )
    } else if (access.signedIn) {
        SettingsNote(
            if (access.subscriptionBlocked) {
                "Продлите подписку в личном кабинете. Устройство сохранено; после оплаты доступ загрузится автоматически."
            } else {
                "Доступ, подписка и ваши устройства."
            },
            warning = access.subscriptionBlocked,
        )
        SettingsGroup("Подписка") {
            SettingsRow("Состояние", value = settingsSubscriptionStatus(access))
            // The plan and expiry rows appear only when those fields are non-null. Each brings its
            // own leading divider, so no divider is left hanging.
            access.activePlan?.let { plan -> SettingsDivider(); SettingsRow("Тариф", value = plan.name) }
            access.expiresAt?.let { expires -> SettingsDivider(); SettingsRow("Действует до", value = settingsDate(expires)) }
            SettingsDivider()
            // The counts are shown exactly as stored, for example 2 of 5. Nothing here clamps
            // them.
            SettingsRow("Устройства", value = "${access.deviceCount} из ${access.deviceLimit}")
            SettingsDivider()
            SettingsRow("Тарифы и продление", "Управление подпиской", testTag = "settings-tariffs", onClick = onOpenTariffs)
        }
        // Activation is offered only to a signed-in user whose device has no profile yet and whose
        // subscription is not blocked.
        if (state.profileName == null && !access.subscriptionBlocked) {
            SettingsAction("Активировать это устройство", !access.busy, "settings-activate-device", onActivate)
        }
        SettingsGroup("Вход") {
            // accountName may be null, in which case the generic account label is shown.
            SettingsRow("Аккаунт", access.accountName ?: "Личный аккаунт Gram VPN", value = "Подключён")
        }
    } else {
        SettingsNote(
            if (access.invitedAccess) {
                "На этом устройстве используется доступ по приглашению. Аккаунт владельца подписки остаётся закрытым."
            } else {
                "Войдите, чтобы подключить подписку и сохранить доступ на этом устройстве."
            },
            warning = false,
        )
        SettingsGroup {
            SettingsRow("Аккаунт", "Личный аккаунт Gram VPN", value = "Не подключён")
            SettingsDivider()
            signInMethodRow()
        }
        SettingsAction(
            text = if (access.waitingForLogin) "Ожидаем подтверждение" else "Войти в аккаунт",
            enabled = !access.busy && !access.waitingForLogin,
            testTag = "settings-account-login",
            onClick = onLogin,
        )
        SettingsNote("Вход и подтверждение проходят в браузере. После завершения вы вернётесь в Gram VPN.")
    }
    // This sits outside the branches, so the cancel button serves both the renewal flow and the
    // sign-in flow. Its label follows renewalRequired.
    if (access.waitingForLogin) {
        TextButton(
            onClick = onCancelLogin,
            enabled = true,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings-cancel-login"),
        ) {
            Text(
                if (access.renewalRequired) "Отменить подтверждение" else "Отменить вход",
                textAlign = TextAlign.Center,
            )
        }
    }
    // Shown for the same three states that switch the index account row to the account title.
    if (access.signedIn || access.renewalRequired || access.invitedAccess) {
        SettingsLogoutGroup(access, onLogout)
        SettingsNote("Выход удалит сохранённый доступ с этого устройства.")
    }

}

/**
 * Full-width button in the error colour. The label says logout only for a signed-in user with no
 * pending renewal, and delete saved access otherwise. onLogout receives the click in both cases.
 */
@Composable
private fun SettingsLogoutGroup(
    state: AccessState,
    onLogout: () -> Unit,
) {
    SettingsGroup(title = "Действия") {
        TextButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("settings-account-logout"),
            contentPadding = PaddingValues(16.dp),
        ) {
            Text(
                if (!state.renewalRequired && state.signedIn) "Выйти из аккаунта" else "Удалить сохранённый доступ",
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Connection page body: the mode choice, protocol and server rows, a live status group when
 * connected, and a restriction note. It reports intent only through its four callbacks. The mode
 * rows and the protocol row are disabled unless canConfigure is true.
 */
@Composable
internal fun SettingsConnectionContent(
    state: VpnState,
    access: AccessState,
    available: Set<VpnTransport>,
    canConfigure: Boolean,
    canChange: Boolean,
    onAutomatic: () -> Unit,
    onManual: () -> Unit,
    onProtocol: () -> Unit,
    onServers: () -> Unit,
) {
    val isAuto = state.connectionMode == VpnConnectionMode.AUTO
    // Finds the chosen server by id. The result is null when nothing is selected or the id is not
    // in the list.
    val choice = access.servers.firstOrNull { it.id == access.selectedServer }
    SettingsNote("Выберите, как Gram VPN подключается к сети.")

    SettingsGroup(
        title = "Режим",
        modifier = Modifier.selectableGroup(),
    ) {
        SettingsChoiceRow(
            title = "Автоматически",
            subtitle = "Gram VPN выбирает и поддерживает рабочее подключение.",
            selected = isAuto,
            enabled = canConfigure,
            testTag = "settings-mode-auto",
            onClick = onAutomatic,
        )
        SettingsDivider()
        // Manual mode also needs at least one available transport. With an empty set, only the
        // automatic row stays selectable.
        SettingsChoiceRow(
            title = "Вручную",
            subtitle = "Вы выбираете протокол и сервер.",
            selected = !isAuto,
            enabled = canConfigure && available.isNotEmpty(),
            testTag = "settings-mode-manual",
            onClick = onManual,
        )
    }
    SettingsNote(
        text = if (isAuto) {
            "Авто подбирает сервер и протокол вместе. Если связь пропадёт или отклик будет долго оставаться высоким, приложение переключит подключение. Страна может измениться."
        } else {
            "Если выбранный маршрут недоступен, попробуйте другой сервер или включите автоматический режим."
        },
    )
    SettingsGroup(title = "Параметры") {
        // In automatic mode the protocol row shows automatic and warns that picking a protocol
        // switches to manual mode.
        SettingsRow(
            title = "Протокол",
            subtitle = if (isAuto) "Выбор включит ручной режим" else null,
            value = if (isAuto) "Авто" else settingsTitle(state.selectedTransport),
            enabled = canConfigure,
            testTag = "settings-protocol",
            onClick = onProtocol,
        )
        SettingsDivider()
        SettingsRow(
            title = "Сервер",
            subtitle = when {
                state.profileName == null -> "Добавьте доступ к VPN"
                access.servers.isEmpty() && !access.managedDevice -> "Задан импортированным профилем"
                access.servers.isEmpty() -> "Серверы пока недоступны"
                isAuto -> "Выбор включит ручной режим"
                else -> null
            },
            value = if (isAuto && access.servers.isNotEmpty()) "Авто" else choice?.name ?: state.serverName ?: "Нет доступа",
            enabled = canConfigure && access.servers.isNotEmpty(),
            testTag = "settings-server",
            onClick = onServers,
        )
    }
    if (state.status == VpnStatus.CONNECTED) {
        SettingsGroup(title = "Сейчас подключено") {
            // Shows what is actually active, which can differ from the selection above, especially
            // in automatic mode. Unknown values show a checking placeholder.
            val activeServer = access.servers.firstOrNull { it.id == state.activeServerId }
                ?.name ?: state.serverName ?: "Проверяем"
            SettingsRow(
                title = "Сервер",
                value = activeServer,
            )
            SettingsDivider()
            SettingsRow(
                title = "Протокол",
                value = state.activeTransport?.let(::settingsTitle) ?: "Проверяем",
            )
        }
    }
    SettingsConnectionRestriction(state, access, canChange)
}

/**
 * Shows at most one reason why changes are blocked, taking the first match in the order below, as
 * a warning. For example, a pending renewal during CONNECTING reports the renewal, not the
 * transition. With no reason and a connected VPN, it instead warns that changes will reconnect.
 */
@Composable
internal fun SettingsConnectionRestriction(
    state: VpnState,
    access: AccessState,
    canChange: Boolean,
) {
    val reason = when {
        access.renewalRequired -> "Подтвердите доступ в разделе аккаунта."
        access.subscriptionBlocked -> "Продлите подписку в разделе аккаунта, чтобы изменить подключение."
        state.status == VpnStatus.CONNECTING || state.status == VpnStatus.DISCONNECTING ->
            "Дождитесь завершения подключения или отключения, чтобы изменить параметры."
        access.waitingForLogin -> "Дождитесь подтверждения входа или отмените его в разделе аккаунта."
        // A false canChange from the caller gets the same wording as a busy access state.
        access.busy || !canChange -> "Дождитесь завершения текущей операции, чтобы изменить параметры."
        state.profileName == null -> "Сначала добавьте доступ к VPN в одноимённом разделе настроек."
        else -> null
    }
    if (reason != null) {
        SettingsNote(reason, warning = true)
    } else if (state.status == VpnStatus.CONNECTED) {
        SettingsNote("Изменение режима, протокола или сервера переподключит активный VPN.")
    }
}

// Managed devices only offer the protocols of the ready server used for manual transport selection.
private fun settingsManualTransports(
    state: VpnState,
    access: AccessState,
): Set<VpnTransport> {
    // With no profile there is nothing to connect with, so manual mode gets no transports.
    if (state.profileName == null) return emptySet()
    // Unmanaged devices take their transports directly from the VPN state.
    if (!access.managedDevice) return state.availableTransports
    // On managed devices, the server chosen by serverForManualTransport must be in the access list
    // with readiness "ready". A missing or unready server gives an empty set, which disables
    // manual mode on the connection page.
    val serverId = serverForManualTransport(state, access.selectedServer)
    return access.servers.firstOrNull { it.id == serverId && it.readiness == "ready" }
        ?.protocols
        ?: emptySet()
}

/**
 * Case order matters: renewal and login waiting come before a blocked subscription, which comes
 * before the signed-in summary. For a signed-in user, listOfNotNull drops a null accountName,
 * leaving only the status. joinToString puts the separator only between the parts present.
 */
private fun settingsAccountSummary(access: AccessState): String = when {
    access.renewalRequired && access.waitingForLogin -> "Ожидаем подтверждение доступа"
    access.renewalRequired -> "Нужно подтвердить доступ"
    access.waitingForLogin -> "Ожидаем подтверждение в браузере"
    access.subscriptionBlocked -> "Требуется продление подписки"
    access.signedIn -> listOfNotNull(
        access.accountName,
        if (access.subscriptionStatus == "active") "Подписка активна"
        else settingsSubscriptionStatus(access),
    ).joinToString(" · ")
    access.invitedAccess -> "Доступ по приглашению"
    else -> "Подписка, доступ и устройства"
}

/**
 * A blocked subscription overrides whatever subscriptionStatus says. Any value other than the
 * three known strings shows the checking text.
 */
private fun settingsSubscriptionStatus(access: AccessState): String = when {
    access.subscriptionBlocked -> "Требуется продление"
    access.subscriptionStatus == "active" -> "Активна"
    access.subscriptionStatus == "expired" -> "Истекла"
    access.subscriptionStatus == "none" -> "Нет подписки"
    else -> "Проверяем"
}

// Falls back to the raw date prefix when it cannot be parsed.
private fun settingsDate(value: String): String =
    runCatching {
        // Only the first ten characters are parsed, so a timestamp with a time part still gives
        // its date. LocalDate.parse expects yyyy-MM-dd in that prefix. The output uses the "d MMM
        // yyyy" pattern with the Russian locale's abbreviated month names.
        LocalDate.parse(value.take(10))
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("ru")))
    }.getOrElse { value.take(10) }

/**
 * The when has no else branch, so a new VpnTransport value needs a case here before the code
 * compiles.
 */
internal fun settingsTitle(transport: VpnTransport): String = when (transport) {
    VpnTransport.XHTTP -> "XHTTP"
    VpnTransport.VLESS -> "VLESS"
    VpnTransport.HYSTERIA2 -> "Hysteria 2"
    VpnTransport.BYPASS -> "Обход БС"
}

/**
 * Gives each transport a one-line description. Like settingsTitle, it needs a case for every
 * VpnTransport value.
 */
internal fun settingsDescription(transport: VpnTransport): String = when (transport) {
    VpnTransport.XHTTP -> "Транспорт на базе HTTP"
    VpnTransport.VLESS -> "REALITY · Vision"
    VpnTransport.HYSTERIA2 -> "Транспорт на базе UDP"
    VpnTransport.BYPASS -> "Резервное соединение при ограничениях"
}
