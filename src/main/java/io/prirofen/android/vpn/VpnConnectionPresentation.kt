/*
 * Turns a VPN state into the main status line and an optional detail line for display. Only the
 * connecting status is split by connection phase, and RETRYING and RECONNECTING share one status
 * line. Each `when` covers every enum value, so adding a status or phase will not compile until it
 * gets text here.
 */
package io.prirofen.android.vpn

fun VpnState.connectionStatusText(): String = when (status) {
    VpnStatus.DISCONNECTED -> "VPN отключён"
    VpnStatus.CONNECTED -> "VPN подключён"
    VpnStatus.DISCONNECTING -> "Отключаемся"
    VpnStatus.ERROR -> "Не удалось подключиться"
    VpnStatus.CONNECTING -> when (connectionPhase) {
        VpnConnectionPhase.STARTING -> "Подключаемся"
        VpnConnectionPhase.VERIFYING -> "Проверяем связь"
        VpnConnectionPhase.WAITING_FOR_NETWORK -> "Нет доступной сети"
        VpnConnectionPhase.SWITCHING -> "Переключаем VPN"
        VpnConnectionPhase.RETRYING,
        VpnConnectionPhase.RECONNECTING -> "Восстанавливаем связь"
    }
}

/**
 * Returns null for every status other than CONNECTING, and also for the STARTING phase, so callers
 * must be ready to show no detail line.
 */
fun VpnState.connectionDetailText(): String? {
    if (status != VpnStatus.CONNECTING) return null
    return when (connectionPhase) {
        VpnConnectionPhase.WAITING_FOR_NETWORK -> "Включите Wi-Fi или мобильный интернет."
        VpnConnectionPhase.RETRYING -> "Связь пока не восстановлена. Повторяем проверку."
        VpnConnectionPhase.RECONNECTING -> "Проверяем доступ через VPN в новой сети."
        VpnConnectionPhase.VERIFYING -> "Проверяем, проходит ли интернет через VPN."
        VpnConnectionPhase.SWITCHING -> "Выбираем быстрое подключение."
        VpnConnectionPhase.STARTING -> null
    }
}
