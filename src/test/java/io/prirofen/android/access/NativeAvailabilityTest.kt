/*
 * Unit tests for the pure helpers behind server choice. canConnectVpn combines AccessState with
 * VpnState. nativeServerChoices merges the servers list with the availability list into
 * ServerChoice values. nativeSelectionLoad accepts a load figure only while it is fresh. Every
 * time is expressed relative to the fixed now in epoch milliseconds, so the freshness windows are
 * checked to the millisecond.
 */
package io.prirofen.android.access

import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeAvailabilityTest {
    private val now = 1_700_000_100_000L

    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

    /**
     * Builds a ServerChoice that reuses the id as name, with NL as country, no city and no load
     * data; readiness defaults to ready.
     */
    private fun choice(id: String, readiness: String = "ready", vararg protocols: VpnTransport) =
        ServerChoice(id, id, "NL", "", protocols.toSet(), readiness, null, null, null, null)

    @Test
    fun vpnConnectsOnlyWithAProfileAndAReadyManagedServer() {
        val profile = VpnState(profileName = "Amsterdam")
        // A default, unmanaged AccessState connects whenever a profile exists. A needed renewal or
        // a blocked subscription refuses even with a profile.
        assertTrue(canConnectVpn(AccessState(), profile))
        assertFalse(canConnectVpn(AccessState(), VpnState()))
        assertFalse(canConnectVpn(AccessState(renewalRequired = true), profile))
        assertFalse(canConnectVpn(AccessState(subscriptionBlocked = true), profile))

        // A managed device needs a ready server offering some transport other than BYPASS; a
        // bypass-only or preparing server is refused.
        val bypassOnly = AccessState(managedDevice = true, servers = listOf(choice("a", "ready", VpnTransport.BYPASS)))
        assertFalse(canConnectVpn(bypassOnly, profile))
        val preparing = AccessState(managedDevice = true, servers = listOf(choice("a", "preparing", VpnTransport.VLESS)))
        assertFalse(canConnectVpn(preparing, profile))
        assertTrue(canConnectVpn(preparing.copy(servers = listOf(choice("a", "ready", VpnTransport.VLESS))), profile))

        // In manual mode, a managed device with an empty server list still connects. There
        // selectedServerReady alone decides, and its default allows the connection.
        val manual = profile.copy(connectionMode = VpnConnectionMode.MANUAL)
        assertFalse(canConnectVpn(AccessState(managedDevice = true, selectedServerReady = false), manual))
        assertTrue(canConnectVpn(AccessState(managedDevice = true), manual))
    }

    @Test
    fun availabilityListGivesTheServerChoices() {
        // A load measured 10 s before now and valid for 10 s after it counts as fresh and is
        // attached to server a through its selection block.
        val selection = JSONObject().put("load_percent", 40)
            .put("load_measured_at", iso(now - 10_000)).put("load_valid_until", iso(now + 10_000))
        val data = JSONObject()
            .put("servers", JSONArray().put(JSONObject().put("id", "a").put("selection", selection)))
            .put("availability", JSONArray()
                .put(JSONObject().put("id", "a").put("status", "ready").put("name", "Amsterdam").put("country", "NL")
                    .put("city", "Amsterdam").put("protocols", JSONArray(listOf("vless", "bypass-v1", "wireguard"))))
                .put(JSONObject().put("id", "b").put("status", "unavailable").put("name", "Berlin").put("country", "DE")
                    .put("protocols", JSONArray(listOf("hysteria2"))).put("reason", "capacity"))
                .put(JSONObject().put("id", "c").put("status", "preparing").put("name", "Paris").put("country", "FR")
                    .put("protocols", JSONArray(listOf("xhttp"))).put("reason", "maintenance")))
        // Choices follow the availability order a, b, c. Entries b and c are absent from servers
        // and are still accepted; only a server missing from availability is refused.
        val choices = nativeServerChoices(data, now)
        assertEquals(
            ServerChoice("a", "Amsterdam", "NL", "Amsterdam", setOf(VpnTransport.VLESS, VpnTransport.BYPASS), "ready",
                40, now - 10_000, now + 10_000, null),
            choices[0],
        )
        // A reason is kept only for an unavailable server: b keeps capacity, while the preparing c
        // loses maintenance. b has no load because only a has a selection block.
        assertEquals("capacity", choices[1].unavailableReason)
        assertNull(choices[1].loadPercent)
        assertNull(choices[2].unavailableReason)
        assertEquals(setOf(VpnTransport.XHTTP), choices[2].protocols)
    }

    @Test
    fun withoutAvailabilityEveryServerCountsAsReady() {
        // With no availability array, choices come from the server entries themselves and all
        // count as ready; with no servers at all the list is empty.
        val data = JSONObject().put("servers", JSONArray().put(JSONObject().put("id", "a").put("name", "Amsterdam")
            .put("country", "NL").put("protocols", JSONArray(listOf("vless")))))
        assertEquals(listOf("ready"), nativeServerChoices(data, now).map { it.readiness })
        assertEquals(emptyList<ServerChoice>(), nativeServerChoices(JSONObject(), now))
    }

    @Test
    fun malformedAvailabilityIsRefusedWhole() {
        fun entry(id: String, status: String = "ready") = JSONObject().put("id", id).put("status", status)
            .put("name", id).put("country", "NL").put("protocols", JSONArray(listOf("vless")))
        val servers = JSONArray().put(JSONObject().put("id", "a"))
        // Each list breaks one rule: server a missing, an unknown status, a duplicate id, a blank
        // id, and 129 entries. The whole response is then refused with IllegalArgumentException
        // rather than the bad entry being dropped.
        listOf(
            JSONArray().put(entry("b")),
            JSONArray().put(entry("a", "online")),
            JSONArray().put(entry("a")).put(entry("a")),
            JSONArray().put(entry(" ", "preparing")),
            JSONArray((0..128).map { entry("p$it", "preparing") }),
        ).forEach { availability ->
            assertThrows(IllegalArgumentException::class.java) {
                nativeServerChoices(JSONObject().put("servers", servers).put("availability", availability), now)
            }
        }
    }

    @Test
    fun serverLoadIsUsedOnlyWhileFreshAndWhole() {
        // Wraps the three load fields in a selection block and asks nativeSelectionLoad about it
        // at now.
        fun load(percent: Any, measured: Long, validUntil: Long) = nativeSelectionLoad(
            JSONObject().put("load_percent", percent)
                .put("load_measured_at", iso(measured)).put("load_valid_until", iso(validUntil)),
            now,
        )
        // Measured 20 s before now and valid for 5 s after it: accepted as is.
        assertEquals(NativeSelectionLoad(42, now - 20_000, now + 5_000), load(42, now - 20_000, now + 5_000))
        // Refused below: a fraction, a value above 100, a measurement 31 s old, a measurement 6 s
        // in the future, validity ending exactly at now, and validity reaching 15 s ahead. A null
        // block gives null as well.
        assertNull(load(42.5, now - 1_000, now + 5_000))
        assertNull(load(101, now - 1_000, now + 5_000))
        assertNull(load(42, now - 31_000, now + 5_000))
        assertNull(load(42, now + 6_000, now + 10_000))
        assertNull(load(42, now - 20_000, now))
        assertNull(load(42, now - 20_000, now + 15_000))
        assertNull(nativeSelectionLoad(null, now))
    }
}
