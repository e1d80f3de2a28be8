package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

@Composable
private fun ColumnScope.settingsDetailContent(
    vpnState: VpnState,
    accessActionsEnabled: Boolean,
    openFilePicker: () -> Unit,
    accessState: AccessState,
    onOpenExternalRoute: (GramSettingsRoute) -> Unit,
) {
    SettingsNote("Профиль содержит серверы и параметры вашего подключения.")

    SettingsGroup(title = "Текущий доступ") {
        SettingsRow(
            title = "Профиль",
            detail = vpnState.profileName ?: "Добавьте доступ, чтобы подключиться.",
            trailing = if (vpnState.profileName != null) "Добавлен" else "Нет",
        )
        // The source row appears only for a managed device whose access needs no renewal;
        // otherwise the group ends after the profile row.
        if (!accessState.managedDevice || accessState.renewalRequired) return@SettingsGroup
        SettingsDivider()
        SettingsRow(
            title = "Источник",
            trailing = if (accessState.invitedAccess) "Приглашение" else "Аккаунт Gram VPN",
        )
    }
    SettingsAction(
        label = if (vpnState.profileName == null) {
            "Добавить доступ"
        } else {
            "Заменить доступ"
        },
        enabled = accessActionsEnabled,
        testTag = "settings-add-access",
        onClick = openFilePicker,
    )

    // A renewal notice takes precedence over the connected and busy notices, so only one note
    // shows at a time.
    if (accessState.renewalRequired) {
        SettingsNote(
            "Сначала подтвердите доступ в разделе аккаунта.",
            emphasized = true,
        )
    } else {
        if (vpnState.status == VpnStatus.CONNECTED) {
            SettingsNote(
                "Для добавления или замены доступа сначала отключите VPN.",
                emphasized = true,
            )
        } else if (!accessActionsEnabled) {
            SettingsNote(
                "Дождитесь завершения текущей операции, чтобы добавить или заменить доступ.",
                emphasized = true,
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
            detail = "Получить доступ из аккаунта",
            icon = SettingsIcon.ACCOUNT,
            testTag = "settings-access-account",
            onClick = { onOpenExternalRoute(GramSettingsRoute.ACCOUNT) },
        )
    }
}

private fun onAddAccessConfirmed(
    openFilePicker: () -> Unit,
    onConfirmedChange: (Boolean) -> Unit,
) {
    // The confirmation flag is cleared before the picker opens, so the prompt is dismissed even if
    // the picker never returns.
    onConfirmedChange(false)
    openFilePicker()
}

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
    // These delegate to caller-owned state, so clearing them here also resets the pending choice
    // for the caller.
    var pendingAutomatic by pendingAutomaticState
    var pendingTransport by pendingTransportState
    // The button is enabled only while connected and with either automatic mode pending or a
    // pending transport that is still offered.
    val listedTransports = connected && (
        pendingAutomatic ||
            pendingTransport?.let { it in transports } == true
        )
    // The pending values are read, then cleared before the connected check, so a tap always
    // consumes them, even after a disconnect.
    TextButton(
        onClick = {
            val target = pendingTransport
            val automatic = pendingAutomatic
            pendingTransport = null
            pendingAutomatic = false
            if (!connected) return@TextButton
            if (automatic && vpnState.connectionMode != VpnConnectionMode.AUTO) {
                // If automatic mode is already active, control falls to the transport branch, so a
                // pending transport can still apply.
                selectVpnConnectionMode(VpnConnectionMode.AUTO)
            } else if (
                target != null &&
                target in transports &&
                (
                    vpnState.connectionMode != VpnConnectionMode.MANUAL ||
                        vpnState.selectedTransport != target
                    )
            ) {
                // Reselecting the current manual transport is skipped, so no needless reconnect
                // happens.
                selectTransport(target)
            }
        },
        modifier = Modifier.testTag("settings-reconnect-confirm"),
        enabled = listedTransports,
    ) {
        Text("Переподключить")
    }
}
