package io.prirofen.android.vpn

const val AUTO_MEASUREMENT_BUDGET_MS = 6_000L
const val AUTO_MEASUREMENT_TTL_MS = 90_000L
const val MAX_AUTO_CANDIDATES = 24

/**
 * Keeps 36 seconds of the remaining time free: 40_000 gives 4_000, 30_000 gives 0, and 50_000 is
 * capped at 6_000.
 */
fun autoMeasurementBudget(remainingMillis: Long): Long =
    (remainingMillis - 36_000L).coerceIn(0L, AUTO_MEASUREMENT_BUDGET_MS)

// Returns a current load percentage only when it comes from a fresh,
// internally consistent observation. Observations up to 5 seconds in the
// future and up to 35 seconds in the past are accepted.
fun freshAutoLoad(profile: RuntimeConnectionProfile, nowEpochMillis: Long): Int? {
    val load = profile.loadPercent?.takeIf { it in 0..100 } ?: return null
    val observedAt = profile.loadObservedAtEpochMillis ?: return null
    val validUntil = profile.loadValidUntilEpochMillis ?: return null
    if (observedAt > nowEpochMillis + 5_000L) return null
    val freshnessWindow = 35_000L
    if (observedAt < nowEpochMillis - freshnessWindow) return null
    // The validity window must end in the future, but no more than 35 seconds ahead.
    if (validUntil <= nowEpochMillis || validUntil > nowEpochMillis + freshnessWindow) return null
    // A validity window ending before the observation is treated as malformed.
    if (validUntil < observedAt) return null
    return load
}

fun rankAutoRoutes(
    candidates: List<RuntimeConnectionProfile>,
    measurements: List<AutoRouteMeasurement>,
    failures: Map<ConnectionKey, Int>,
    nowEpochMillis: Long,
): List<RankedAutoRoute> {
    val measurementByKey = measurements.associateBy { it.key }
    return candidates.filter { it.key.transport.automaticEligible() }.mapIndexed { index, profile ->
        val measurement = measurementByKey[profile.key]
        val latency = measurement?.latencyMillis?.takeIf { it > 0L && it <= AUTO_MEASUREMENT_BUDGET_MS }
        val load = freshAutoLoad(profile, nowEpochMillis)
        // Unmeasured routes score 100_000, above any measured score (at most 6_000 * 1.5 + 240 +
        // 1_500 = 10_740), so they rank after measured routes with equal failures.
        val score = (if (latency == null) {
            100_000.0
        } else {
            val loadPercent = load ?: 50
            // Example: latency 100 at load 80 gives 100 * 1.4 + 80 + 25 = 245 when samples are
            // below 2.
            val loadFactor = 1.0 + (loadPercent / 200.0)
            val pressurePenalty = (loadPercent - 70).coerceAtLeast(0) * 8.0
            // Routes measured fewer than twice get a small ordering penalty
            // but are not discarded.
            val samplePenalty = if ((measurement?.samples ?: 0) < 2) latency * 0.25 else 0.0
            latency * loadFactor + pressurePenalty + samplePenalty
        }) + minOf(failures[profile.key] ?: 0, 3) * 10_000.0
        // The index breaks equal scores by original candidate order.
        Triple(RankedAutoRoute(profile.key, latency, load), score, index)
    }.sortedWith(compareBy<Triple<RankedAutoRoute, Double, Int>> { it.second }.thenBy { it.third })
        .map { it.first }
}

fun autoConnectionAttempts(routes: List<RankedAutoRoute>): List<ConnectionKey> {
    val eligibleRoutes = routes.filter { it.key.transport.automaticEligible() }
    val attempts = mutableListOf<ConnectionKey>()
    // The top-ranked route is always attempted first, even if unmeasured; at most three attempts
    // are returned.
    eligibleRoutes.firstOrNull()?.let { attempts += it.key }
    // Prefer distinct servers among measured routes first, then fill up from
    // the full rank order.
    for (pool in listOf(eligibleRoutes.filter { it.latencyMillis != null }, eligibleRoutes)) {
        for (route in pool) {
            if (attempts.size >= MAX_CONNECTION_ATTEMPTS) break
            if (attempts.none { it.serverId == route.key.serverId }) attempts += route.key
        }
        for (route in pool) {
            if (attempts.size >= MAX_CONNECTION_ATTEMPTS) break
            if (route.key !in attempts) attempts += route.key
        }
    }
    return attempts
}
