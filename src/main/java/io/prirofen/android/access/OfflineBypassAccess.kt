/*
 * Decides from a cached JSON snapshot whether bypass access may be used without a fresh check. It
 * requires a matching authority, no pending renewal, an active and unblocked status, a
 * confirmation under 24 hours old, three expiry fields in the future, and a ready server offering
 * the bypass transport.
 */
package io.prirofen.android.access

import io.prirofen.android.vpn.VpnTransport
import java.time.Instant
import org.json.JSONObject

fun cachedBypassAccess(
    data: JSONObject,
    authority: String?,
    now: Long = System.currentTimeMillis(),
): Boolean {
    if (authority == null ||
        data.optString("offline_bypass_authority") != authority ||
        data.has("renewal") ||
        data.optBoolean("subscription_blocked") ||
        data.optString("subscription_status") != "active"
    ) return false
    val confirmedAt = data.optLong("offline_bypass_confirmed_at", 0L)
    if (confirmedAt <= 0L || now < confirmedAt || now - confirmedAt >= 24 * 60 * 60 * 1_000L) {
        return false
    }
    val activeUntil = listOf("expires_at", "device_access_expires_at", "session_expires_at")
    if (activeUntil.any { field ->
            runCatching {
                // A missing or unparsable field counts as expired through getOrDefault(true).
                Instant.parse(data.getString(field)).toEpochMilli() <= now
            }.getOrDefault(true)
        }
    ) return false
    return runCatching {
        nativeServerChoices(data).any { choice ->
            choice.readiness == "ready" && VpnTransport.BYPASS in choice.protocols
        }
    }.getOrDefault(false)
}
