package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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

internal enum class GramSettingsRoute {
  INDEX,
  ACCESS,
  CONNECTION,
  APPEARANCE,
  ABOUT,
  ADD_TELEGRAM_PROFILE,
  ADD_WIREGUARD_PROFILE,
  IMPORT_WIREGUARD_FILE,
}

private enum class SettingsIcon {
  ACCESS,
  APPEARANCE,
  APPS,
  DIAGNOSTICS,
  CONNECTION,
  INFO,
  SHIELD,
}

@Composable
internal fun GramSettingsPage(
  state: VpnState,
  accessState: AccessState,
  preferences: AppPreferences?,
  route: GramSettingsRoute,
  snackbarHost: SnackbarHostState,
  routeInput: AccessRouteInput?,
  systemDarkTheme: Boolean,
  systemAlwaysOn: Boolean?,
  chooseProfileFile: () -> Unit,
  openNetworkSettings: () -> Unit,
  connect: () -> Unit,
  disconnect: () -> Unit,
  onNavigate: (GramSettingsRoute) -> Unit,
  onModeSelected: (VpnRoutingMode) -> Unit,
  onTransportSelected: (VpnTransport) -> Unit,
  onTelegramSelected: () -> Unit,
  onDarkThemeChanged: (Boolean) -> Unit,
  onAddProtocolSelected: (AccessProtocol) -> Unit,
  onRouteInputChanged: (AccessRouteInput) -> Unit,
  onEditProfile: () -> Unit,
  onProfileMenuExpandedChange: (Boolean) -> Unit,
  onApplyAccess: () -> Unit,
  onOpenPrivacyPolicy: () -> Unit,
  onOpenAppRouting: () -> Unit,
  onOpenDiagnostics: () -> Unit,
  backAction: () -> Unit,
  profileMenuExpanded: Boolean,
  excludedAppsSummary: String,
  modifier: Modifier = Modifier,
) {
  // Both this `when` and the one below list every route, so a new route needs a title here and a
  // branch below.
  val settingsTitle =
    when (route) {
      ACCESS -> "Профиль"
      CONNECTION -> settingsTitle(state.selectedTransport)
      APPEARANCE -> "Оформление"
      ABOUT -> "О приложении"
      INDEX -> "Настройки"
      ADD_TELEGRAM_PROFILE -> "Добавить профиль MTProto"
      ADD_WIREGUARD_PROFILE -> "Добавить WireGuard"
      IMPORT_WIREGUARD_FILE -> "Импорт WireGuard"
    }
  Box(modifier = modifier.fillMaxSize()) {
    Column(
      modifier = Modifier.fillMaxSize(),
    ) {
      // The top bar is drawn on every route, including INDEX, which also draws its own large
      // heading below it.
      SettingsTopBar(
        title = settingsTitle,
        onBack = backAction,
      )
      when (route) {
        // Opening protection first switches to CONNECTION, then opens the system network settings,
        // so returning from the system screen lands on the connection page rather than the index.
        INDEX ->
          SettingsIndex(
            state = state,
            accessState = accessState,
            dark = systemDarkTheme,
            onNavigate = onNavigate,
            onOpenProtection = {
              onNavigate(CONNECTION)
              openNetworkSettings()
            },
            onOpenAppRouting = onOpenAppRouting,
            onOpenDiagnostics = onOpenDiagnostics,
            excludedAppsSummary = excludedAppsSummary,
          )
        ACCESS ->
          GramAccessPage(
            accessState = accessState,
            routeInput = routeInput,
            snackbarHost = snackbarHost,
            chooseProfileFile = chooseProfileFile,
            onProtocolSelected = onAddProtocolSelected,
            onRouteInputChanged = onRouteInputChanged,
            onEditProfile = onEditProfile,
            onProfileMenuExpandedChange = onProfileMenuExpandedChange,
            onApplyAccess = onApplyAccess,
            onOpenPrivacyPolicy = onOpenPrivacyPolicy,
            profileMenuExpanded = profileMenuExpanded,
            modifier = Modifier.fillMaxSize(),
          )
        ADD_TELEGRAM_PROFILE ->
          GramAddTelegramProfilePage(
            routeInput = routeInput,
            onRouteInputChanged = onRouteInputChanged,
            onApply = onApplyAccess,
          )
        ADD_WIREGUARD_PROFILE ->
          GramAddWireGuardProfilePage(
            chooseProfileFile = chooseProfileFile,
            onApply = onApplyAccess,
          )
        IMPORT_WIREGUARD_FILE -> Unit
        CONNECTION ->
          GramConnectionSettingsPage(
            state = state,
            accessState = accessState,
            snackbarHost = snackbarHost,
            connect = connect,
            disconnect = disconnect,
            openNetworkSettings = openNetworkSettings,
            onModeSelected = onModeSelected,
            onTransportSelected = onTransportSelected,
            onTelegramSelected = onTelegramSelected,
            openAddTelegramProfile = { onNavigate(ADD_TELEGRAM_PROFILE) },
            systemAlwaysOn = systemAlwaysOn,
            modifier = Modifier.fillMaxSize(),
          )
        APPEARANCE ->
          GramAppearanceSettingsPage(
            dark = systemDarkTheme,
            onDarkThemeChanged = onDarkThemeChanged,
          )
        ABOUT -> GramAboutPage()
      }
    }
  }
}

@Composable
private fun SettingsIndex(
  state: VpnState,
  accessState: AccessState,
  dark: Boolean,
  excludedAppsSummary: String,
  onNavigate: (GramSettingsRoute) -> Unit,
  onOpenProtection: () -> Unit,
  onOpenAppRouting: () -> Unit,
  onOpenDiagnostics: () -> Unit,
) {
  val cs = MaterialTheme.colorScheme
  // verticalScroll comes before padding, so the padding sits inside the scrolled content and
  // scrolls with it instead of staying fixed at the edges.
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
    // Marked as a heading so accessibility services announce it as one.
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
      SettingsProfileHeader(accessState, cs, onNavigate)
    }
    SettingsGroup("VPN") {
      SettingsRow(
        trailing =
          when {
            state.profileName == null -> "Нет доступа"
            state.connectionMode == VpnConnectionMode.AUTO -> "Авто"
            else -> settingsTitle(state.selectedTransport)
          },
        title = "Подключение",
        subtitle = "Режим, протокол и сервер",
        icon = SettingsIcon.CONNECTION,
        tag = "settings-connection",
        onClick = { onNavigate(CONNECTION) },
      )
      SettingsDivider(60.dp)
      SettingsRow(
        trailing =
          when (state.systemAlwaysOn) {
            true -> "Вкл."
            false -> "Выкл."
            null -> "Проверить"
          },
        title = "Постоянная защита",
        subtitle = "При перезапуске и потере связи",
        icon = SettingsIcon.SHIELD,
        tag = "open-protection",
        onClick = onOpenProtection,
      )
      SettingsDivider(60.dp)
      SettingsRow(
        trailing = excludedAppsSummary,
        title = "Приложения без VPN",
        subtitle = "Исключения для приложений",
        icon = SettingsIcon.APPS,
        tag = "open-app-routing",
        onClick = onOpenAppRouting,
      )
      SettingsDivider(60.dp)
      SettingsRow(
        trailing = if (state.profileName != null) "Добавлен" else "Нет",
        title = "Доступ к VPN",
        subtitle = "Профиль и способы добавления",
        icon = SettingsIcon.ACCESS,
        tag = "settings-access",
        onClick = { onNavigate(ACCESS) },
      )
    }
    SettingsGroup("Приложение") {
      // The label follows the systemDarkTheme value that this page receives, the same flag passed
      // to the appearance page.
      SettingsRow(
        trailing = if (dark) "Тёмное" else "Светлое",
        title = "Оформление",
        icon = SettingsIcon.APPEARANCE,
        tag = "settings-appearance",
        onClick = { onNavigate(APPEARANCE) },
      )
      SettingsDivider(60.dp)
      SettingsRow(
        title = "Диагностика",
        subtitle = "Отчёт о подключении",
        icon = SettingsIcon.DIAGNOSTICS,
        tag = "open-diagnostics",
        onClick = onOpenDiagnostics,
      )
      SettingsDivider(60.dp)
      // The version label here and in the footer below are separate literals; both must change
      // together.
      SettingsRow(
        trailing = "0.4.17",
        title = "О приложении",
        icon = SettingsIcon.INFO,
        tag = "settings-about",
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
 * Shared by the CONNECTION page title and the index connection row, so both always show the same
 * transport name. NONE maps to the manual-mode label rather than a protocol name.
 */
private fun settingsTitle(transport: VpnTransport): String =
  when (transport) {
    VpnTransport.SOCKS -> "SOCKS5"
    VpnTransport.WIREGUARD -> "WireGuard"
    VpnTransport.TELEGRAM -> "MTProto"
    VpnTransport.VLESS -> "VLESS"
    VpnTransport.TROJAN -> "Trojan"
    VpnTransport.SHADOWSOCKS -> "Shadowsocks"
    VpnTransport.NONE -> "Ручной режим"
  }
