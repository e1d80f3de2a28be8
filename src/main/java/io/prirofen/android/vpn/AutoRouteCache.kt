/*
 * Caches route measurements per identity until they expire, and keeps at most four identities by
 * evicting the one stored longest ago. Each stored entry also carries per-connection failure
 * counts, which are reset whenever that identity is stored again. Every method synchronizes on the
 * instance.
 */
package io.prirofen.android.vpn

// AutoRouteCache keeps recent route measurements per identity (at most four
// identities) together with the failure counts recorded for each connection.
class AutoRouteCache {
    /**
     * The failures map starts empty on each store and is shared only with the entry it belongs to.
     */
    private data class Entry(
        val measuredAt: Long,
        val measurements: List<AutoRouteMeasurement>,
        val failures: MutableMap<ConnectionKey, Int>,
    )

    /**
     * Insertion order doubles as storage age, so the first key is always the oldest stored
     * identity.
     */
    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized
    fun load(identity: String, now: Long): List<AutoRouteMeasurement>? {
        val entry = entries[identity] ?: return null
        /**
         * A timestamp in the future is treated as a miss rather than as a negative age.
         */
        if (now < entry.measuredAt) return null
        val age = now - entry.measuredAt
        /**
         * Entries where every latency is null expire after 10 seconds instead of 90; stored at
         * 1_000 and loaded at 11_000, the age 10_000 reaches the limit and returns null.
         */
        val ttl = if (entry.measurements.any { it.latencyMillis != null }) AUTO_MEASUREMENT_TTL_MS else 10_000L
        if (age >= ttl) return null
        return entry.measurements
    }

    @Synchronized
    fun store(identity: String, now: Long, measurements: List<AutoRouteMeasurement>) {
        // Re-putting an existing key would keep its old position, so removing it first moves this
        // identity to the newest end.
        entries.remove(identity)
        entries[identity] = Entry(now, measurements.toList(), mutableMapOf())
        // Storing a fifth identity evicts the oldest one.
        while (entries.size > 4) {
            entries.remove(entries.keys.first())
        }
    }

    @Synchronized
    fun failures(identity: String): Map<ConnectionKey, Int> =
        entries[identity]?.failures?.toMap().orEmpty()

    @Synchronized
    fun failed(identity: String, key: ConnectionKey) {
        // Failures for an identity with no stored entry are dropped silently.
        val failures = entries[identity]?.failures ?: return
        failures[key] = (failures[key] ?: 0) + 1
    }

    @Synchronized
    fun confirmed(identity: String, key: ConnectionKey) {
        entries[identity]?.failures?.remove(key)
    }
}
