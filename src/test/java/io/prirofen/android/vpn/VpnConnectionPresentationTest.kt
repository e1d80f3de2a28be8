/*
 * Checks the status texts on VpnState: while CONNECTING, connectionPhase chooses both the headline
 * and the detail line, while other statuses show a headline only.
 */
package io.prirofen.android.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VpnConnectionPresentationTest {
    @Test
    fun connectingShowsThePhaseAndOtherStatusesOnlyTheStatus() {
        val connecting = VpnState(status = VpnStatus.CONNECTING)
        assertEquals("Подключаемся", connecting.connectionStatusText())
        // The default phase has no detail line.
        assertNull(connecting.connectionDetailText())
        val retrying = connecting.copy(connectionPhase = VpnConnectionPhase.RETRYING)
        assertEquals("Восстанавливаем связь", retrying.connectionStatusText())
        assertEquals("Связь пока не восстановлена. Повторяем проверку.", retrying.connectionDetailText())
        assertEquals("Проверяем доступ через VPN в новой сети.", connecting.copy(connectionPhase = VpnConnectionPhase.RECONNECTING).connectionDetailText())
        val waiting = connecting.copy(connectionPhase = VpnConnectionPhase.WAITING_FOR_NETWORK)
        assertEquals("Нет доступной сети", waiting.connectionStatusText())
        assertEquals("Включите Wi-Fi или мобильный интернет.", waiting.connectionDetailText())
        // Under ERROR, a leftover WAITING_FOR_NETWORK phase is ignored: the status wins over the
        // phase.
        val failed = waiting.copy(status = VpnStatus.ERROR)
        assertEquals("Не удалось подключиться", failed.connectionStatusText())
        assertNull(failed.connectionDetailText())
        assertEquals("VPN подключён", VpnState(status = VpnStatus.CONNECTED).connectionStatusText())
    }
}
