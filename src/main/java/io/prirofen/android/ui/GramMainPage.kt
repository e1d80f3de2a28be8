/*
 * Builds the home screen from the VPN and access states passed in and holds no state of its own.
 * mainPrimaryAction reduces both states and the importing flag to one label, kind and optional
 * hint. GramMainPage draws that as the main button and, on click, sends the kind to one callback,
 * checking the access flags again to pick among the access callbacks. A metrics list built before
 * layout fills a grouped section. An error dialog is composed after the scrolling column whenever
 * the state carries an error message.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.canConnectVpn
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.connectionDetailText
import io.prirofen.android.vpn.connectionStatusText

internal val diagnosticsButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Диагностика")
    }

internal val gotItButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Понятно")
    }

internal val connectionFailedTitle: @Composable () -> Unit = { 
        androidx.compose.material3.Text(
            text = "Не удалось подключиться"
        )
    }

internal val cancelSignInButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Отменить вход")
    }

/**
 * The first matching state wins: a pending stop, a running tunnel, pending work, then what access
 * still lacks, and finally connect.
 */
internal fun mainPrimaryAction(state: VpnState, access: AccessState, importing: Boolean): MainPrimaryAction = when {
    // DISCONNECTING is checked before every other case, so while a stop is in progress the button
    // waits even if access flags also need attention.
    state.status == VpnStatus.DISCONNECTING -> MainPrimaryAction("Отключаем VPN…", MainActionKind.WAIT)
    // A start without a start time can still be cancelled.
    state.status == VpnStatus.CONNECTING && state.startedAtElapsedRealtime == null ->
        MainPrimaryAction("Отменить подключение", MainActionKind.DISCONNECT)
    // CONNECTING only gets here with a start time set, because the line above took the null case.
    // Example: CONNECTING with startedAtElapsedRealtime null gives "Отменить подключение", while
    // CONNECTED gives "Отключить VPN".
    state.status == VpnStatus.CONNECTED || state.status == VpnStatus.CONNECTING ->
        MainPrimaryAction("Отключить VPN", MainActionKind.DISCONNECT)
    // The tunnel statuses come first, so importing or a busy access state block the button only
    // when the tunnel is not connecting, connected or disconnecting.
    importing || access.busy -> MainPrimaryAction("Подождите…", MainActionKind.WAIT)
    access.waitingForLogin -> MainPrimaryAction("Ожидаем подтверждения", MainActionKind.WAIT, "Подтвердите вход в браузере.")
    access.renewalRequired -> MainPrimaryAction("Подтвердить доступ", MainActionKind.ACCESS)
    access.subscriptionBlocked -> MainPrimaryAction("Продлить подписку", MainActionKind.ACCESS, "Подписка требует продления.")
    // This is checked before the plain missing-profile case. A signed-in account whose
    // subscriptionStatus is exactly "active" but has no profile gets the activate label. Any other
    // status string falls through to the next line.
    state.profileName == null && access.signedIn && access.subscriptionStatus == "active" ->
        MainPrimaryAction("Активировать VPN", MainActionKind.ACCESS)
    state.profileName == null -> MainPrimaryAction("Добавить доступ", MainActionKind.ACCESS)
    // Only managed devices reach the server check, because the && skips canConnectVpn when
    // managedDevice is false. serverUnavailable is set in this case and in no other.
    access.managedDevice && !canConnectVpn(access, state) ->
        MainPrimaryAction("Выбрать сервер", MainActionKind.SERVERS, "Выбранный сервер сейчас недоступен.", serverUnavailable = true)
    // ERROR ranks below every access and server case, so the retry label appears only once access
    // needs nothing more.
    state.status == VpnStatus.ERROR -> MainPrimaryAction("Попробовать снова", MainActionKind.CONNECT)
    else -> MainPrimaryAction("Подключить VPN", MainActionKind.CONNECT)
}

@Composable
fun GramMainPage(
    vpnState: VpnState,
    accessState: AccessState,
    dark: Boolean,
    canControl: Boolean,
    importing: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivateAccess: () -> Unit,
    onAddAccess: () -> Unit,
    onClearError: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenProtection: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The action is derived again on every recomposition from the current parameters, so the
    // label, the hint and the click dispatch below all come from the same inputs.
    val action = mainPrimaryAction(vpnState, accessState, importing)
    // The active server id takes precedence over the selected one. If neither matches an entry in
    // servers, server is null and the row falls back to the state's serverName, then to the fixed
    // "Не выбран" text.
    val server = accessState.servers.firstOrNull { it.id == (vpnState.activeServerId ?: accessState.selectedServer) }
    // listOfNotNull drops the protocol and latency rows when their conditions fail. The group
    // therefore shows one to three rows, and the server row is always first.
    val metrics = listOfNotNull(
        MainHeroMetric("Сервер", server?.name ?: vpnState.serverName ?: "Не выбран", "main-metric-server"),
        (vpnState.activeTransport ?: vpnState.selectedTransport).takeIf { vpnState.profileName != null }?.let {
            // This row appears only when a profile exists. The active transport wins over the
            // selected one, and importedProfile is the inverse of managedDevice.
            MainHeroMetric("Протокол", connectionTechnologyLabel(it, importedProfile = !accessState.managedDevice), "main-metric-protocol")
        },
        vpnState.activeLatencyMs?.takeIf { vpnState.status == VpnStatus.CONNECTED && it > 0 }?.let {
            // Latency shows only while CONNECTED and above zero, so 0 or null hides the row.
            // Example: 42 with load 30 gives the value "42 мс" and the note "Загрузка 30%", and a
            // null load leaves the note null.
            MainHeroMetric("Отклик", "$it мс", "main-metric-latency", vpnState.activeLoadPercent?.let { load -> "Загрузка $load%" })
        },
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("main-page")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConnectionGlobe(
            Modifier
                .size(240.dp)
                .testTag("main-globe"),
            colors.primary,
            vpnState.status,
            dark,
        )
        Text(
            vpnState.connectionStatusText(),
            modifier = Modifier.testTag("main-status"),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        (vpnState.connectionDetailText() ?: action.hint)?.let {
            // The state's detail text takes precedence. The action hint is used only when that
            // returns null, and nothing is drawn if both are null.
            Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        if (vpnState.status == VpnStatus.CONNECTED) {
            // Shown only while connected. The start time passed in may still be null.
            ConnectionDuration(vpnState.startedAtElapsedRealtime)
        }
        // The primary action follows its kind; only WAIT leaves it disabled.
        Button(
            onClick = {
                when (action.kind) {
                    MainActionKind.CONNECT -> onConnect()
                    // Always-on and lockdown are managed by Android, so a stop goes through the protection page.
                    MainActionKind.DISCONNECT ->
                        if (vpnState.systemAlwaysOn == true || vpnState.systemLockdown == true) onOpenProtection() else onDisconnect()
                    // These checks repeat the order used in mainPrimaryAction, so the callback
                    // matches the label: renewal calls onLogin, a blocked subscription calls
                    // onOpenAccount, a signed-in active subscription calls onActivateAccess, and
                    // anything else calls onAddAccess.
                    MainActionKind.ACCESS -> when {
                        accessState.renewalRequired -> onLogin()
                        accessState.subscriptionBlocked -> onOpenAccount()
                        accessState.signedIn && accessState.subscriptionStatus == "active" -> onActivateAccess()
                        else -> onAddAccess()
                    }
                    MainActionKind.SERVERS -> onOpenServers()
                    // WAIT does nothing on click. The enabled check below also requires canControl
                    // for every kind except DISCONNECT, so stopping a tunnel does not depend on
                    // canControl.
                    MainActionKind.WAIT -> Unit
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("main-primary-action"),
            enabled = action.enabled && (canControl || action.kind == MainActionKind.DISCONNECT),
            shape = RoundedCornerShape(17.dp),
        ) { Text(action.label, style = MaterialTheme.typography.titleMedium) }
        // The cancel link follows waitingForLogin alone, whichever primary action won.
        if (accessState.waitingForLogin) {
            TextButton(onClick = onCancelLogin, modifier = Modifier.testTag("main-cancel-login"), content = cancelSignInButtonLabel)
        }
        SettingsGroup {
            // A divider goes before each row except the first, so it only separates rows.
            metrics.forEachIndexed { index, metric ->
                if (index > 0) SettingsDivider()
                // The server row opens the list; the other rows only show values.
                SettingsRow(metric.label, metric.note, metric.value, testTag = metric.tag, onClick = onOpenServers.takeIf { metric.tag == "main-metric-server" })
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TrafficStat("Получено", vpnState.downloadBytes, GramIconType.DOWN)
            TrafficStat("Отправлено", vpnState.uploadBytes, GramIconType.UP)
        }
        // The note needs both AUTO mode and the autoSelecting flag.
        if (vpnState.connectionMode == VpnConnectionMode.AUTO && vpnState.autoSelecting) {
            Text("Выбираем подключение…", color = colors.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
    // A failed connection is explained once; both buttons clear the error.
    if (vpnState.status == VpnStatus.ERROR && vpnState.errorMessage != null) {
        // The diagnostics button calls onClearError before onOpenDiagnostics. Tapping outside the
        // dialog clears the error in the same way as the OK button.
        AlertDialog(
            onDismissRequest = onClearError,
            confirmButton = { TextButton(onClick = onClearError, modifier = Modifier.testTag("main-error-ok"), content = gotItButtonLabel) },
            dismissButton = {
                TextButton(
                    onClick = {
                        onClearError()
                        onOpenDiagnostics()
                    },
                    modifier = Modifier.testTag("main-error-diagnostics"),
                    content = diagnosticsButtonLabel,
                )
            },
            title = connectionFailedTitle,
            text = { Text(vpnState.errorMessage) },
        )
    }
}
