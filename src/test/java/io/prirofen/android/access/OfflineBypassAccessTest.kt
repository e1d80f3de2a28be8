/*
 * Checks cachedBypassAccess, which decides from saved access data alone whether offline bypass is
 * still allowed at a given moment. data() builds a record that passes every condition. Each denied
 * case changes one field or argument, so exactly that condition fails.
 */
package io.prirofen.android.access

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineBypassAccessTest {
    private val now = 1_700_000_000_000L
    /**
     * A 64-character value that the key argument must equal.
     */
    private val authority = "ab".repeat(32)
    private val later = Instant.ofEpochMilli(now + 86_400_000L).toString()

    /**
     * Confirmed a minute before now, with an active subscription, all three expiries a day after
     * now, and server a ready with vless plus the given protocol.
     */
    private fun data(protocol: String = "bypass-v1", status: String = "ready") = JSONObject()
        .put("offline_bypass_authority", authority)
        .put("offline_bypass_confirmed_at", now - 60_000L)
        .put("subscription_status", "active")
        .put("expires_at", later).put("device_access_expires_at", later).put("session_expires_at", later)
        .put("servers", JSONArray().put(JSONObject().put("id", "a")))
        .put("availability", JSONArray().put(JSONObject().put("id", "a").put("status", status).put("name", "A")
            .put("country", "NL").put("protocols", JSONArray(listOf("vless", protocol)))))

    @Test
    fun recentBypassConfirmationKeepsAccessOffline() {
        assertTrue(cachedBypassAccess(data(), authority, now))
    }

    @Test
    fun anyStaleOrMissingConditionDeniesTheOfflineBypass() {
        // Refused: no key, another key, a pending renewal, a blocked or expired subscription, a
        // confirmation a full day old or in the future, an expiry equal to now, a missing or
        // unparsable expiry, a server without bypass-v1, a server not ready, and availability that
        // does not describe server a.
        val denied = listOf<Pair<String?, JSONObject>>(
            null to data(),
            "cd".repeat(32) to data(),
            authority to data().put("renewal", JSONObject().put("device_id", "d")),
            authority to data().put("subscription_blocked", true),
            authority to data().put("subscription_status", "expired"),
            authority to data().put("offline_bypass_confirmed_at", now - 24 * 3_600_000L),
            authority to data().put("offline_bypass_confirmed_at", now + 1_000L),
            authority to data().put("expires_at", Instant.ofEpochMilli(now).toString()),
            authority to data().apply { remove("session_expires_at") },
            authority to data().put("device_access_expires_at", "soon"),
            authority to data(protocol = "xhttp"),
            authority to data(status = "preparing"),
            authority to data().put("availability", JSONArray().put(JSONObject().put("id", "zzz"))),
        )
        denied.forEachIndexed { index, (key, value) ->
            assertFalse("case $index", cachedBypassAccess(value, key, now))
        }
    }
}
