/*
 * Measures latency for candidate connection profiles through Gramxray and maps the JSON results
 * back to AutoRouteMeasurement values. measure sends a fresh outbound per profile, tagged by its
 * list index. measureActive instead sends the tags an AutoRuntimePlan already assigns, along with
 * a generation. Both store their Measurement in active so that cancel can stop it. In finally,
 * each clears active only if no newer measurement has replaced it. identity reduces a network
 * handle and the profiles to a SHA-256 hex string.
 */
package io.prirofen.android.vpn

import io.prirofen.core.gramxray.Gramxray
import io.prirofen.core.gramxray.Measurement
import io.prirofen.core.gramxray.Protector
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal class AutoConnectionProbe {
    @Volatile private var active: Measurement? = null

    fun cancel() {
        active?.cancel()
    }

    suspend fun measure(
        profiles: List<RuntimeConnectionProfile>,
        protector: Protector,
        budgetMillis: Long,
        valid: () -> Boolean,
    ): List<AutoRouteMeasurement> {
        // Only the first MAX_AUTO_CANDIDATES profiles are measured, and a profile's index here
        // becomes its tag suffix.
        val bounded = profiles.take(MAX_AUTO_CANDIDATES)
        val configs =
            JSONArray().also { array ->
                bounded.forEachIndexed { index, profile ->
                    val source = JSONObject(profile.json)
                    // A first outbound carrying a type field is converted with
                    // XrayProfiles.fromLegacy before validation.
                    val canonical =
                        if (source.getJSONArray("outbounds").getJSONObject(0).has("type")) XrayProfiles.fromLegacy(source) else source
                    val validated = XrayProfiles.validate(profile.name, canonical, false)
                    val config = JSONObject(validated.forTransport(profile.key.transport))
                    // Only the first outbound of each config is sent, renamed to measure-<index>.
                    array.put(config.getJSONArray("outbounds").getJSONObject(0).put("tag", "measure-$index"))
                }
            }
        val measurement = Gramxray.newMeasurement()
        active = measurement
        try {
            // Cancellation and valid() are checked both before and after the run, so a stale
            // request yields an empty list rather than results.
            currentCoroutineContext().ensureActive()
            if (!valid()) return emptyList()
            // The budget is clamped to 100..8000 ms; for example, 60000 becomes 8000 and 50
            // becomes 100.
            val measured = measurement.run(configs.toString(), protector, budgetMillis.coerceIn(100, 8_000))
            currentCoroutineContext().ensureActive()
            if (!valid()) return emptyList()
            val result = JSONArray(measured)
            return (0 until result.length()).mapNotNull { index ->
                val item = result.getJSONObject(index)
                // Tags that don't parse or point past bounded are dropped. For example, measure-7
                // is dropped when there are three profiles.
                val itemIndex = item.getString("tag").removePrefix("measure-").toIntOrNull()
                val profile = itemIndex?.let { bounded.getOrNull(it) } ?: return@mapNotNull null
                // A missing or non-positive latency becomes null, and samples is clamped to 0..2.
                AutoRouteMeasurement(
                    key = profile.key,
                    latencyMillis = item.optLong("latency_ms", -1L).takeIf { it > 0 },
                    samples = item.optInt("samples", 0).coerceIn(0, 2),
                )
            }
        } finally {
            // Cancelling in finally stops the measurement even when an exception or early return
            // leaves the block.
            measurement.cancel()
            // The identity check keeps a newer measurement set by an overlapping call from being
            // cleared.
            if (active === measurement) active = null
        }
    }

    suspend fun measureActive(
        plan: AutoRuntimePlan,
        profiles: List<RuntimeConnectionProfile>,
        generation: Long,
        budgetMillis: Long,
        valid: () -> Boolean,
    ): List<AutoRouteMeasurement> {
        val matched = plan.matching(profiles).take(MAX_AUTO_CANDIDATES)
        // A generation of zero or below, or no matching profiles, returns empty without creating a
        // measurement.
        if (matched.isEmpty() || generation <= 0L || !valid()) return emptyList()
        // requireNotNull throws if the plan has no tag for a matched key. If two profiles share a
        // tag, the later one wins.
        val tags = matched.associateBy { requireNotNull(plan.tag(it.key)) }
        val measurement = Gramxray.newMeasurement()
        active = measurement
        try {
            currentCoroutineContext().ensureActive()
            if (!valid()) return emptyList()
            // This budget is clamped to 100..6000 ms.
            val response = measurement.runActive(JSONArray(tags.keys.toList()).toString(), generation, budgetMillis.coerceIn(100, 6_000))
            currentCoroutineContext().ensureActive()
            if (!valid()) return emptyList()
            val result = JSONArray(response)
            return (0 until result.length()).mapNotNull { index ->
                val item = result.getJSONObject(index)
                // Result tags that the plan did not assign map to null and are skipped.
                val profile = tags[item.optString("tag")]
                profile?.let {
                    AutoRouteMeasurement(
                        key = it.key,
                        latencyMillis = item.optLong("latency_ms", -1L).takeIf { latency -> latency > 0 },
                        samples = item.optInt("samples", 0).coerceIn(0, 2),
                    )
                }
            }
        } finally {
            measurement.cancel()
            if (active === measurement) active = null
        }
    }

    fun identity(
        networkHandle: Long,
        profiles: List<RuntimeConnectionProfile>,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is length-prefixed so that different field splits never hash alike.
        fun field(value: String) {
            // The prefix is the UTF-8 byte count written as decimal text, followed by a zero byte.
            val bytes = value.toByteArray()
            digest.update(bytes.size.toString().toByteArray())
            digest.update(0)
            digest.update(bytes)
        }
        // The handle goes first without a prefix, then four fields per profile in list order, so
        // reordering the profiles changes the hash.
        digest.update(networkHandle.toString().toByteArray())
        profiles.forEach { profile ->
            field(profile.key.serverId ?: "")
            field(profile.key.transport.name)
            field(profile.authority.orEmpty())
            field(profile.json)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
