/*
 * Checks the pure UI rules on hand-built AccessState, VpnState and latency values, without any
 * activity: price and duration formatting, whether a subscription is active and how it is
 * summarised, latency quality bands, and which primary action the main page offers.
 */
package io.prirofen.android.ui

import io.prirofen.android.access.AccessState
import io.prirofen.android.access.PlanTerms
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.ServerLatencyStatus
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UiRulesTest {
    private val future = Instant.now().plusSeconds(86_400).toString()
    /**
     * Signed in with an active status and an expiry one day ahead, the baseline that each case
     * alters with copy.
     */
    private val active = AccessState(signedIn = true, subscriptionStatus = "active", expiresAt = future)

    @Test
    fun planPriceDropsTheFractionOfWholeRublesOnly() {
        // Amounts are in hundredths. 50 000 is a whole 500 and drops its fraction, while 12 345
        // keeps ",45".
        assertEquals("500 ₽", formatPlanPrice(50_000))
        assertEquals("123,45 ₽", formatPlanPrice(12_345))
        // Only the digits are compared, so the check holds whatever grouping separator the
        // formatter inserts.
        assertEquals("12345", formatPlanPrice(1_234_500).filter(Char::isDigit))
    }

    @Test
    fun subscriptionIsActiveNeedsAnUnexpiredActiveSignedInAccount() {
        assertTrue(subscriptionIsActive(active))
        assertFalse(subscriptionIsActive(active.copy(expiresAt = "2000-01-01T00:00:00Z")))
        // An expiry that cannot be parsed counts as not active.
        assertFalse(subscriptionIsActive(active.copy(expiresAt = "soon")))
        assertFalse(subscriptionIsActive(active.copy(subscriptionBlocked = true)))
    }

    @Test
    fun subscriptionSummaryAndStatusFollowTheAccount() {
        val plan = PlanTerms("p1", "month", "Месяц", 29_900, 30, 3)
        assertEquals("Войдите, чтобы увидеть свою подписку", subscriptionSummary(AccessState()))
        assertEquals("Доступ по приглашению", subscriptionSummary(AccessState(invitedAccess = true)))
        assertTrue(subscriptionSummary(active.copy(activePlan = plan)).startsWith("Месяц · До "))
        // A signed-in account with no subscription status yet gets the neutral summary and the
        // checking status.
        assertEquals("Срок действия и ваши устройства", subscriptionSummary(AccessState(signedIn = true)))

        assertEquals("Нужно подтверждение", subscriptionStatus(active.copy(renewalRequired = true)))
        assertEquals("Нет входа", subscriptionStatus(AccessState()))
        assertEquals("Активна", subscriptionStatus(active))
        assertEquals("Истекла", subscriptionStatus(active.copy(expiresAt = "2000-01-01T00:00:00Z")))
        assertEquals("Проверяем", subscriptionStatus(AccessState(signedIn = true)))
    }

    @Test
    fun latencyQualityBandsAreInclusiveAndIgnoreUnusableReadings() {
        fun quality(ms: Long?, status: ServerLatencyStatus = ServerLatencyStatus.AVAILABLE) =
            serverLatencyQuality(ServerLatency(status, ms))
        // Each upper edge is inclusive: 80 is still 4, 150 is 3 and 250 is 2, and above 250 is 1.
        assertEquals(listOf(4, 3, 3, 2, 2, 1), listOf(80L, 81L, 150L, 151L, 250L, 251L).map { quality(it) })
        // A zero or missing reading, or any reading from an unreachable server, gives quality 0.
        assertEquals(0, quality(0))
        assertEquals(0, quality(null))
        assertEquals(0, quality(40, ServerLatencyStatus.UNREACHABLE))
    }

    @Test
    fun connectionDurationShowsWholeSecondsWithoutWrappingHours() {
        // 3 725 999 ms is truncated to 3 725 s, which is 1 h 2 min 5 s.
        assertEquals("01:02:05", formatConnectionDuration(3_725_999))
        // Ninety million ms is 25 h, and the hours keep counting past 24.
        assertEquals("25:00:00", formatConnectionDuration(90_000_000))
        // A negative duration prints as zero.
        assertEquals("00:00:00", formatConnectionDuration(-5_000))
    }

    @Test
    fun mainActionOffersWhatTheStateLacksFirst() {
        val ready = VpnState(profileName = "Gram")
        // The main action checks busy before connect, a connected state before connect, and a
        // missing profile before either. Without a profile it offers access, labelled for
        // activation when the subscription is active.
        assertEquals(MainActionKind.CONNECT, mainPrimaryAction(ready, AccessState(), importing = false).kind)
        assertEquals(MainActionKind.DISCONNECT, mainPrimaryAction(ready.copy(status = VpnStatus.CONNECTED), AccessState(), false).kind)
        assertEquals(MainActionKind.WAIT, mainPrimaryAction(ready, AccessState(busy = true), false).kind)
        assertFalse(mainPrimaryAction(ready.copy(status = VpnStatus.DISCONNECTING), AccessState(), false).enabled)
        assertEquals(MainActionKind.ACCESS, mainPrimaryAction(VpnState(), AccessState(), false).kind)
        assertEquals("Активировать VPN", mainPrimaryAction(VpnState(), active, false).label)
    }
}
