/*
 * Checks connectionAttempts, the ordered keys to try built from the transports each server offers,
 * in manual and auto mode. Also checks ConnectionBudget, which pairs a deadline with a
 * three-attempt counter.
 */
package io.prirofen.android.vpn

import io.prirofen.android.vpn.VpnTransport.BYPASS
import io.prirofen.android.vpn.VpnTransport.HYSTERIA2
import io.prirofen.android.vpn.VpnTransport.VLESS
import io.prirofen.android.vpn.VpnTransport.XHTTP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionPlanTest {
    /**
     * Server a offers XHTTP, VLESS and BYPASS, and server b only HYSTERIA2.
     */
    private val a = ConnectionOption("a", setOf(XHTTP, VLESS, BYPASS))
    private val b = ConnectionOption("b", setOf(HYSTERIA2))

    @Test
    fun manualTriesOnlyTheSelectedKeyAndOnlyWhenAServerOffersIt() {
        assertEquals(listOf(ConnectionKey("a", BYPASS)), connectionAttempts(VpnConnectionMode.MANUAL, listOf(a, b), ConnectionKey("a", BYPASS)))
        // b lacks VLESS, so manual mode gets no attempts at all rather than a fallback.
        assertEquals(emptyList<ConnectionKey>(), connectionAttempts(VpnConnectionMode.MANUAL, listOf(a, b), ConnectionKey("b", VLESS)))
    }

    @Test
    fun autoTriesCurrentLastWorkingSelectedThenTheAnchorServerWithoutBypassAndAtMostThree() {
        val attempts = connectionAttempts(
            VpnConnectionMode.AUTO,
            listOf(a, b),
            selected = ConnectionKey("a", VLESS),
            lastWorking = ConnectionKey("b", HYSTERIA2),
            current = ConnectionKey("a", BYPASS),
        )
        // The current BYPASS key is skipped. lastWorking comes first, then selected, then another
        // transport of a, stopping at three.
        assertEquals(listOf(ConnectionKey("b", HYSTERIA2), ConnectionKey("a", VLESS), ConnectionKey("a", XHTTP)), attempts)
    }

    @Test
    fun budgetGivesThreeAttemptsUntilItsDeadline() {
        // It starts at 1,000 and runs for 60,000, so the deadline is 61,000.
        val budget = ConnectionBudget(1_000L, 60_000L)
        assertEquals(30_000L, budget.remaining(31_000L))
        assertFalse(budget.expired(60_999L))
        assertTrue(budget.expired(61_000L))
        // remaining clamps at zero past the deadline.
        assertEquals(0L, budget.remaining(99_000L))
        // Attempts are counted apart from time.
        repeat(3) { assertTrue(budget.takeAttempt()) }
        assertFalse(budget.takeAttempt())
        assertEquals(0, budget.remainingAttempts)
    }
}
