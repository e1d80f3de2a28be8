/*
 * Checks diagnostics from three sides: createReport built from live VPN and access state,
 * renderDiagnosticReport built from a fixed snapshot, event list, instant and UUID, and
 * DiagnosticEventStore read on an injected clock. The last test checks how free text is reduced to
 * known country and version values.
 */
package io.prirofen.android.diagnostics

import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticReportTest {
    @Test
    fun reportDescribesTheStateOfAnImportedProfileWithoutServerDetails() {
        val state = VpnState(status = VpnStatus.ERROR, profileName = "home", attemptNumber = 2, attemptLimit = 3)
        val text = ConnectionDiagnostics.createReport(state, AccessState(), ConnectionDiagnostics.getEnvironment(RuntimeEnvironment.getApplication())).text
        listOf("VPN: ERROR", "Попытка подключения: 2/3", "Тип доступа: IMPORTED", "Готовность доступа: READY", "Страна выбранного сервера: UNKNOWN", "Готово серверов: 0/0", "Android API: 35")
            .forEach { assertTrue(it, it in text) }
    }

    @Test
    fun reportHoldsTheCaseClampedValuesAndTheNewest32Events() {
        val snapshot = DiagnosticSnapshot(
            "0.4.17", 44, "26.10.10-beta", DiagnosticEnvironment(DiagnosticNetwork.WIFI, true, null, 35),
            DiagnosticVpnStatus.CONNECTING, DiagnosticPhase.RETRYING, DiagnosticMode.AUTO, DiagnosticTransport.VLESS, null,
            7, 3, DiagnosticProfile.MANAGED, DiagnosticAccess.READY, DiagnosticCountry.NL, DiagnosticCountry.UNKNOWN, 9, 4,
        )
        // Forty failed attempts whose first argument grows by 100. Only the newest 32, from the
        // ninth on, should be printed, and the oldest of those as -900s.
        val events = (1..40).map {
            RecordedDiagnosticEvent(it * 100, ConnectionDiagnosticEvent(ConnectionEventKind.ATTEMPT_FAILED, attempt = it, reason = DiagnosticReason.TIME_BUDGET))
        }
        val report = renderDiagnosticReport(snapshot, events, Instant.parse("2026-01-02T03:04:05.678Z"), UUID.fromString("123e4567-e89b-12d3-a456-426614174000"))
        // The case code is the prefix plus the UUID's first twelve hex digits in upper case
        // without the hyphen, so 123e4567-e89b becomes 123E4567E89B. The timestamp drops the
        // milliseconds.
        assertEquals("GV-123E4567E89B", report.caseId)
        assertEquals("2026-01-02T03:04:05Z", report.createdAt)
        // The expected lines show values being clamped. Attempt 7 with limit 3 prints as 3/3, and
        // a version that is not three numbers prints as unknown.
        listOf("Код обращения: GV-123E4567E89B", "Приложение: 0.4.17 (44)", "VPN-ядро: unknown", "Этап: RETRYING", "Попытка подключения: 3/3",
            "Доступ в интернет по данным Android: YES", "Вход в сеть по данным Android: UNKNOWN", "Страна выбранного сервера: NL", "Готово серверов: 4/4")
            .forEach { assertTrue(it, it in report.text) }
        val eventLines = report.text.lines().filter { it.startsWith("-") }
        assertEquals(32, eventLines.size)
        // Fields the event left unset print as MANUAL, NONE and STARTING, and the event's attempt
        // of 9 is printed as 3.
        assertEquals("-900s ATTEMPT_FAILED mode=MANUAL transport=NONE phase=STARTING attempt=3 reason=TIME_BUDGET", eventLines.first())
        assertTrue(report.text.length <= MAX_REPORT_CHARS)
    }

    @Test
    fun eventStoreKeeps32EventsOfTheLast15MinutesOnAMonotonicClock() {
        var now = 0L
        val store = DiagnosticEventStore { now }
        // Thirty-three events one second apart, at 0 to 32 000 ms, which is one more than the
        // store keeps.
        repeat(33) {
            store.record(ConnectionDiagnosticEvent(ConnectionEventKind.ATTEMPT_STARTED, attempt = it))
            now += 1_000L
        }
        val kept = store.snapshot()
        assertEquals(32, kept.size)
        // The event at 0 was dropped. The oldest kept event was recorded at 1 000 and read at 33
        // 000, so it is 32 s old, and the newest one's attempt of 32 reads back as 3.
        assertEquals(listOf(32, 1, 3), listOf(kept.first().ageSeconds, kept.first().event.attempt, kept.last().event.attempt))
        // The event recorded at 32 000 is now exactly 900 s old and is still kept, so the window
        // includes its edge.
        now = 32_000L + 900_000L
        assertEquals(1, store.snapshot().size)
        // A clock reading earlier than every record leaves none of them.
        now = 0L
        assertEquals(0, store.snapshot().size)
    }

    @Test
    fun countriesAndVersionsAreReducedToKnownValues() {
        assertEquals(DiagnosticCountry.NL, diagnosticCountry(" Нидерланды "))
        assertEquals(DiagnosticCountry.UNKNOWN, diagnosticCountry("Atlantis"))
        assertEquals("2.10.4", diagnosticVersion("2.10.4"))
        assertEquals("unknown", diagnosticVersion("1.2.3.4"))
    }
}
