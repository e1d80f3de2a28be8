/*
 * Covers automatic route switching. SmartAutoPolicy turns failures and latency samples into
 * UNREACHABLE or DEGRADED triggers, with a cooldown after a switch and a two-minute quarantine of
 * keys. shouldSwitchForDegradation sets the gain a better route must show. switchAutoRoute selects
 * a candidate, validates it and otherwise rolls back, and SessionHealthPolicy counts consecutive
 * session failures.
 */
package io.prirofen.android.vpn

import io.prirofen.android.vpn.SmartAutoSwitchOutcome.FAILED
import io.prirofen.android.vpn.SmartAutoSwitchOutcome.OBSOLETE
import io.prirofen.android.vpn.SmartAutoSwitchOutcome.RESTORED
import io.prirofen.android.vpn.SmartAutoSwitchOutcome.SWITCHED
import io.prirofen.android.vpn.SmartAutoTrigger.DEGRADED
import io.prirofen.android.vpn.SmartAutoTrigger.UNREACHABLE
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartAutoTest {
    private val current = ConnectionKey("a", VpnTransport.VLESS)
    private val candidate = ConnectionKey("b", VpnTransport.VLESS)

    @Test
    fun aSecondFailureOrOneCorroboratedFailureMeansUnreachable() {
        val policy = SmartAutoPolicy()
        // One failure alone gives no trigger, a second one triggers, and a corroborated first
        // failure triggers at once.
        assertNull(policy.observeFailure(1_000L))
        assertEquals(UNREACHABLE, policy.observeFailure(2_000L))
        assertEquals(UNREACHABLE, SmartAutoPolicy().observeFailure(1_000L, corroborated = true))
        val healed = SmartAutoPolicy()
        healed.observeFailure(1_000L)
        // A healthy check between failures resets the count, so the third failure counts as a
        // first.
        healed.healthyWithoutLatency(2_000L)
        assertNull(healed.observeFailure(3_000L))
    }

    @Test
    fun threeSlowSamplesMeanDegradedButNotDuringTheCooldownAfterASwitch() {
        val policy = SmartAutoPolicy()
        // 200 ms is not slow. Three 900 ms samples in a row trigger on the third.
        assertNull(policy.observe(200L, 0L))
        assertNull(policy.observe(900L, 1L))
        assertNull(policy.observe(900L, 2L))
        assertEquals(DEGRADED, policy.observe(900L, 3L))
        // After a confirmed switch, slow samples inside the cooldown trigger nothing and are not
        // counted.
        policy.routeConfirmed(200L, 4L, switched = true)
        repeat(3) { assertNull(policy.observe(900L, 5L + it)) }
        val later = 4L + SMART_AUTO_COOLDOWN_MS
        // After the cooldown, three fresh slow samples are needed again.
        assertNull(policy.observe(900L, later))
        assertNull(policy.observe(900L, later + 1))
        assertEquals(DEGRADED, policy.observe(900L, later + 2))
        // A fast sample gives no trigger.
        assertNull(policy.observe(100L, 0L))
    }

    @Test
    fun quarantineLastsTwoMinutes() {
        val policy = SmartAutoPolicy()
        policy.quarantine(candidate, 1_000L)
        // Quarantined at 1,000, the key stays blocked through 120,999.
        assertTrue(policy.isQuarantined(candidate, 120_999L))
        assertFalse(policy.isQuarantined(candidate, 121_000L))
        assertFalse(policy.isQuarantined(current, 1_000L))
    }

    @Test
    fun aDegradationSwitchNeedsTwoSamplesAnd150msAnd30Percent() {
        // 400 to 250 saves 150 ms, or 37.5%, so it switches. 1,000 to 800 saves 200 ms but only
        // 20%, so it does not.
        assertTrue(shouldSwitchForDegradation(400L, 250L, 2))
        assertFalse(shouldSwitchForDegradation(1_000L, 800L, 2))
        // One sample is too few, and no latency for the first route also refuses.
        assertFalse(shouldSwitchForDegradation(400L, 250L, 1))
        assertFalse(shouldSwitchForDegradation(null, 250L, 2))
    }

    @Test
    fun switcherKeepsAValidatedCandidateAndOtherwiseRollsBack() = runBlocking {
        val selected = mutableListOf<ConnectionKey>()
        // The lambdas are a relevance check, a select step and a validate step. Here the candidate
        // is selected and passes validation.
        assertEquals(SWITCHED, switchAutoRoute(current, candidate, { true }, { selected += it; true }, { true }))
        // The candidate fails validation, so current is selected again and validated, giving
        // RESTORED.
        assertEquals(RESTORED, switchAutoRoute(current, candidate, { true }, { selected += it; true }, { it == current }))
        assertEquals(listOf(candidate, candidate, current), selected)
        // A select that throws yields FAILED instead of propagating.
        assertEquals(FAILED, switchAutoRoute(current, candidate, { true }, { throw IOException("no route") }, { true }))
        // If validation always fails, the rollback fails too, giving FAILED.
        assertEquals(FAILED, switchAutoRoute(current, candidate, { true }, { true }, { false }))
        // selected already holds three keys. The select adds a fourth, and the relevance check,
        // consulted again after selecting, now fails.
        assertEquals(OBSOLETE, switchAutoRoute(current, candidate, { selected.size < 4 }, { selected += it; true }, { true }))
        // A candidate equal to current returns RESTORED without calling select or validate.
        assertEquals(RESTORED, switchAutoRoute(current, current, { true }, { error("not selected") }, { error("not validated") }))
    }

    @Test
    fun sessionHealthRebuildsAfterTwoFailuresInARow() {
        val policy = SessionHealthPolicy()
        // The first failure is tolerated. confirmed resets the count, and from the second
        // consecutive failure on, it keeps reporting true.
        assertFalse(policy.failed())
        policy.confirmed()
        assertFalse(policy.failed())
        assertTrue(policy.failed())
        assertTrue(policy.failed())
    }
}
