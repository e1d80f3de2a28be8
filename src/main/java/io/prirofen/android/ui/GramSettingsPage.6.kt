package io.prirofen.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

@Composable
private fun SettingsAccountContent(
    state: AccessState,
    onLogout: () -> Unit,
) {
    SettingsGroup(title = "Действия") {
        TextButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("settings-account-logout"),
            contentPadding = PaddingValues(16.dp),
        ) {
            // Only a signed-in account that needs no renewal gets the logout label. Any other
            // state offers removing the saved access.
            Text(
                if (!state.renewalRequired && state.signedIn) "Выйти из аккаунта" else "Удалить сохранённый доступ",
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SettingsConnectionContent(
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
    // This is null when the selected id is missing from the list, which makes the server value
    // fall back.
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
                // Branch order matters: a missing profile outranks an empty server list, and an
                // empty list outranks auto mode, so only one reason shows.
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
    // Live details are shown only while connected, since the active fields are meaningful only
    // then.
    if (state.status == VpnStatus.CONNECTED) {
        SettingsGroup(title = "Сейчас подключено") {
            // Looked up by the active id rather than the selection, because auto mode may connect
            // elsewhere.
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
