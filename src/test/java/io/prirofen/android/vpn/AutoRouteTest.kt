/*
 * Tests auto-mode route choice. rankAutoRoutes orders routes by measured latency with demotions,
 * autoConnectionAttempts picks up to three keys from that ranking, and autoMeasurementBudget
 * derives a measuring window from the time left. AutoRouteCache keeps measurement rounds per
 * identity, with expiry, a four-identity cap and failure counts.
 */
package io.prirofen.android.vpn

import io.prirofen.android.vpn.VpnTransport.BYPASS
import io.prirofen.android.vpn.VpnTransport.VLESS
import io.prirofen.android.vpn.VpnTransport.XHTTP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AutoRouteTest {
    /**
     * The server id doubles as the display name, and the config is an empty object.
     */
    private fun route(server: String, transport: VpnTransport = VLESS) =
        RuntimeConnectionProfile(ConnectionKey(server, transport), server, "{}", null)

    @Test
    fun rankingPrefersFastRoutesAndDemotesSingleSamplesFailuresAndUnmeasuredRoutes() {
        // The BYPASS relay is absent from the ranked output.
        val routes = listOf("unmeasured", "slow", "failing", "once", "fast", "tooSlow").map { route(it) } + route("relay", BYPASS)
        val measured = listOf(
            AutoRouteMeasurement(ConnectionKey("fast", VLESS), 100, 2),
            AutoRouteMeasurement(ConnectionKey("once", VLESS), 110, 1),
            AutoRouteMeasurement(ConnectionKey("slow", VLESS), 400, 2),
            AutoRouteMeasurement(ConnectionKey("failing", VLESS), 50, 2),
            AutoRouteMeasurement(ConnectionKey("tooSlow", VLESS), 7_000, 2),
        )
        val ranked = rankAutoRoutes(routes, measured, mapOf(ConnectionKey("failing", VLESS) to 1), 0L)
        // fast (100 ms, two samples) comes before once (110 ms, one sample). failing has the best
        // latency but one recorded failure, which puts it below slow. unmeasured follows the
        // measured routes, and tooSlow at 7,000 ms ranks last.
        assertEquals(listOf("fast", "once", "slow", "failing", "unmeasured", "tooSlow"), ranked.map { it.key.serverId })
        // Even though 7,000 ms was measured, the last entry carries no latency.
        assertNull(ranked.last().latencyMillis)
    }

    @Test
    fun attemptsTakeTheBestRouteThenOtherMeasuredServersAndStopAtThree() {
        val ranked = listOf(
            RankedAutoRoute(ConnectionKey("a", VLESS), 100, null),
            RankedAutoRoute(ConnectionKey("a", XHTTP), 110, null),
            RankedAutoRoute(ConnectionKey("b", VLESS), 200, null),
            RankedAutoRoute(ConnectionKey("c", VLESS), null, null),
        )
        // The best key comes first, then measured server b before a second transport of a.
        // Unmeasured c is left out.
        assertEquals(listOf(ConnectionKey("a", VLESS), ConnectionKey("b", VLESS), ConnectionKey("a", XHTTP)), autoConnectionAttempts(ranked))
        // 40 s left gives 4 s and 50 s gives 6 s, while 30 s gives nothing.
        assertEquals(4_000L, autoMeasurementBudget(40_000L))
        assertEquals(0L, autoMeasurementBudget(30_000L))
        assertEquals(6_000L, autoMeasurementBudget(50_000L))
    }

    @Test
    fun cacheKeepsMeasuredRounds90sEmptyRounds10sAndFourIdentities() {
        val cache = AutoRouteCache()
        val key = ConnectionKey("a", VLESS)
        cache.store("measured", 1_000L, listOf(AutoRouteMeasurement(key, 80)))
        cache.store("empty", 1_000L, listOf(AutoRouteMeasurement(key, null)))
        // A round with a latency, stored at 1,000, is served through 90,999.
        assertNotNull(cache.load("measured", 90_999L))
        assertNull(cache.load("measured", 91_000L))
        // A round with only null latencies lives 10 s.
        assertNotNull(cache.load("empty", 10_999L))
        assertNull(cache.load("empty", 11_000L))
        // A load before the store time misses.
        assertNull(cache.load("measured", 999L))
        // Five identities exceed the cap of four. The first stored, measured, is dropped and empty
        // stays.
        listOf("c", "d", "e").forEach { cache.store(it, 2_000L, emptyList()) }
        assertNull(cache.load("measured", 2_000L))
        assertNotNull(cache.load("empty", 2_000L))
    }

    @Test
    fun cacheCountsFailuresUntilTheRouteIsConfirmedOrMeasuredAgain() {
        val cache = AutoRouteCache()
        val key = ConnectionKey("a", VLESS)
        // A failure for an identity never stored is not recorded.
        cache.failed("unknown", key)
        assertEquals(emptyMap<ConnectionKey, Int>(), cache.failures("unknown"))
        cache.store("id", 0L, emptyList())
        repeat(2) { cache.failed("id", key) }
        assertEquals(mapOf(key to 2), cache.failures("id"))
        // confirmed clears the counts.
        cache.confirmed("id", key)
        assertEquals(emptyMap<ConnectionKey, Int>(), cache.failures("id"))
        cache.failed("id", key)
        // Storing a new round also resets them.
        cache.store("id", 0L, emptyList())
        assertEquals(emptyMap<ConnectionKey, Int>(), cache.failures("id"))
    }
}
