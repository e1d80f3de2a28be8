package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.android.vpn.serverForManualTransport
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun SettingsConnectionRestriction(
    state: VpnState,
    access: AccessState,
    canChange: Boolean,
) {
    // The first matching branch wins, so account problems outrank an in-flight connect or
    // disconnect, and a missing profile is reported only when nothing else blocks changes.
    val reason = when {
        access.renewalRequired -> "Подтвердите доступ в разделе аккаунта."
        access.subscriptionBlocked -> "Продлите подписку в разделе аккаунта, чтобы изменить подключение."
        state.status == VpnStatus.CONNECTING || state.status == VpnStatus.DISCONNECTING ->
            "Дождитесь завершения подключения или отключения, чтобы изменить параметры."
        access.waitingForLogin -> "Дождитесь подтверждения входа или отмените его в разделе аккаунта."
        access.busy || !canChange -> "Дождитесь завершения текущей операции, чтобы изменить параметры."
        state.profileName == null -> "Сначала добавьте доступ к VPN в одноимённом разделе настроек."
        else -> null
    }
    if (reason != null) {
        SettingsNote(reason, error = true)
    } else if (state.status == VpnStatus.CONNECTED) {
        SettingsNote("Изменение режима, протокола или сервера переподключит активный VPN.")
    }
}

// Managed devices only offer the protocols of the ready server used for manual transport selection.
private fun settingsManualTransports(
    state: VpnState,
    access: AccessState,
): Set<VpnTransport> {
    if (state.profileName == null) return emptySet()
    if (!access.managedDevice) return state.availableTransports
    // On managed devices the choices come from one server, which must match the chosen id and
    // report readiness "ready"; otherwise nothing can be selected.
    val serverId = serverForManualTransport(state, access.selectedServer)
    return access.servers.firstOrNull { it.id == serverId && it.readiness == "ready" }
        ?.protocols
        ?: emptySet()
}

private fun settingsAccountSummary(access: AccessState): String = when {
    // The combined case must come before the single renewal and login checks, or it would never
    // match.
    access.renewalRequired && access.waitingForLogin -> "Ожидаем подтверждение доступа"
    access.renewalRequired -> "Нужно подтвердить доступ"
    access.waitingForLogin -> "Ожидаем подтверждение в браузере"
    access.subscriptionBlocked -> "Требуется продление подписки"
    // A null account name is dropped, which leaves just the subscription text with no separator.
    access.signedIn -> listOfNotNull(
        access.accountName,
        if (access.subscriptionStatus == "active") "Подписка активна"
        else settingsSubscriptionStatus(access),
    ).joinToString(" · ")
    access.invitedAccess -> "Доступ по приглашению"
    else -> "Подписка, доступ и устройства"
}

/**
 * A blocked subscription overrides whatever status string is stored, and unrecognised statuses
 * read as still being checked.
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
        // Only the first ten characters are parsed, so a full ISO timestamp is reduced to its
        // yyyy-MM-dd part.
        LocalDate.parse(value.take(10))
            .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("ru")))
    }.getOrElse { value.take(10) }

/**
 * This exhaustive when stops a new transport value from compiling until it has a title here and a
 * description below.
 */
private fun settingsTitle(transport: VpnTransport): String = when (transport) {
    VpnTransport.XHTTP -> "XHTTP"
    VpnTransport.VLESS -> "VLESS"
    VpnTransport.HYSTERIA2 -> "Hysteria 2"
    VpnTransport.BYPASS -> "Обход БС"
}

private fun settingsDescription(transport: VpnTransport): String = when (transport) {
    VpnTransport.XHTTP -> "Транспорт на базе HTTP"
    VpnTransport.VLESS -> "REALITY · Vision"
    VpnTransport.HYSTERIA2 -> "Транспорт на базе UDP"
    VpnTransport.BYPASS -> "Резервное соединение при ограничениях"
}
