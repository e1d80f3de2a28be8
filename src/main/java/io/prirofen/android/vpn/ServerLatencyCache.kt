/*
 * Caches one latency map under an identity key; store replaces key, time and a copy of the map.
 * load returns it only for the same key while now is from the store time up to, but not including,
 * SERVER_LATENCY_TTL_MS later.
 */
package io.prirofen.android.vpn

class ServerLatencyCache {
    private var identity: String? = null
    private var measuredAt = 0L
    private var results: Map<String, ServerLatency> = emptyMap()

    fun load(key: String, now: Long): Map<String, ServerLatency>? =
        results.takeIf { identity == key && now >= measuredAt && now - measuredAt < SERVER_LATENCY_TTL_MS }

    fun store(key: String, now: Long, value: Map<String, ServerLatency>) {
        identity = key
        measuredAt = now
        results = value.toMap()
    }

    /**
     * Stored at 0 and now 12_000 gives 18_000; clear keeps measuredAt, so this still counts from
     * the last store.
     */
    fun remaining(now: Long): Long = (SERVER_LATENCY_TTL_MS - (now - measuredAt)).coerceIn(0, SERVER_LATENCY_TTL_MS)

    fun clear() {
        identity = null
        results = emptyMap()
    }
}
