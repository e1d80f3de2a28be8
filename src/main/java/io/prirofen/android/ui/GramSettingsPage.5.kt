package io.prirofen.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnState

@Composable
private fun SettingsAccountContent(
    state: VpnState,
    access: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onOpenTariffs: () -> Unit,
    onLogout: () -> Unit,
) {
    // Renewal is checked before signedIn, so an account that needs renewal always gets the
    // confirmation layout, even if it is still signed in.
    if (access.renewalRequired) {
        Text(
            "Подтвердите доступ",
            modifier = Modifier.testTag("renewal-title"),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        SettingsNote(
            if (access.renewalAccount) {
                "Срок входа истёк. Подтвердите аккаунт и VPN-доступ в браузере. Это устройство сохранится и не займёт новое место."
            } else {
                "Подтвердите VPN-доступ у владельца подписки. Вход в его аккаунт приложению не предоставляется; новое место не требуется."
            },
            destructive = true,
        )
        SettingsAction(
            text = if (access.waitingForLogin) "Ожидаем подтверждение" else "Подтвердить в браузере",
            enabled = !access.busy && !access.waitingForLogin,
            tag = "renewal-confirm",
            onClick = onLogin,
        )
    } else if (access.signedIn) {
        SettingsNote(
            if (access.subscriptionBlocked) {
                "Продлите подписку в личном кабинете. Устройство сохранено; после оплаты доступ загрузится автоматически."
            } else {
                "Доступ, подписка и ваши устройства."
            },
            destructive = access.subscriptionBlocked,
        )
        SettingsGroup("Подписка") {
            SettingsRow("Состояние", value = settingsSubscriptionStatus(access))
            // Each optional row brings its own divider, so a null plan or expiry leaves no empty
            // separator.
            access.activePlan?.let { plan -> SettingsDivider(); SettingsRow("Тариф", value = plan.name) }
            access.expiresAt?.let { expires -> SettingsDivider(); SettingsRow("Действует до", value = settingsDate(expires)) }
            SettingsDivider()
            // Shown as used of allowed, e.g. 2 and 5 give "2 из 5".
            SettingsRow("Устройства", value = "${access.deviceCount} из ${access.deviceLimit}")
            SettingsDivider()
            SettingsRow("Тарифы и продление", "Управление подпиской", tag = "settings-tariffs", onClick = onOpenTariffs)
        }
        // Activation is offered only when no VPN profile exists and the subscription is not
        // blocked.
        if (state.profileName == null && !access.subscriptionBlocked) {
            SettingsAction("Активировать это устройство", !access.busy, "settings-activate-device", onActivate)
        }
        SettingsGroup("Вход") {
            SettingsRow("Аккаунт", access.accountName ?: "Личный аккаунт Gram VPN", value = "Подключён")
        }
    } else {
        SettingsNote(
            if (access.invitedAccess) {
                "На этом устройстве используется доступ по приглашению. Аккаунт владельца подписки остаётся закрытым."
            } else {
                "Войдите, чтобы подключить подписку и сохранить доступ на этом устройстве."
            },
            destructive = false,
        )
        SettingsGroup {
            SettingsRow("Аккаунт", "Личный аккаунт Gram VPN", value = "Не подключён")
        }
        SettingsAction(
            text = if (access.waitingForLogin) "Ожидаем подтверждение" else "Войти в аккаунт",
            enabled = !access.busy && !access.waitingForLogin,
            tag = "settings-account-login",
            onClick = onLogin,
        )
        SettingsNote("Вход и подтверждение проходят в браузере. После завершения вы вернётесь в Gram VPN.")
    }
    // Cancel sits outside the three branches so a pending browser flow can be stopped from any
    // state. It stays enabled even while busy.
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
    // Invited access has no account session but still keeps stored access, so logout is offered
    // there too, as well as for signed-in and renewal states.
    if (access.signedIn || access.renewalRequired || access.invitedAccess) {
        SettingsGroup {
            SettingsRow(
                "Выйти",
                value = "",
                destructive = true,
                modifier = Modifier.testTag("logout-account"),
                enabled = !access.busy,
                onClick = onLogout,
            )
        }
        SettingsNote("Выход удалит сохранённый доступ с этого устройства.")
    }

}
