package io.prirofen.android.vpn

/** Minimum duration between two automatic connection switches. */
internal const val SMART_AUTO_COOLDOWN_MS = 2 * 60 * 1_000L

/** Short-term quarantine for a candidate that just caused a failed switch. */
internal const val SMART_AUTO_QUARANTINE_MS = 2 * 60 * 1_000L

/** Minimum trusted slow-response threshold, in milliseconds. */
internal const val SMART_AUTO_SLOW_FLOOR_MS = 800L

/**
 * A healthy candidate may replace an existing route only when it is confirmed
 * at least two times and is faster by at least 150 ms and 30%.
 */
internal fun shouldSwitchForDegradation(
    currentLatencyMs: Long?,
    candidateLatencyMs: Long?,
    candidateSamples: Int,
): Boolean {
    if (
        candidateSamples < 2 ||
        currentLatencyMs == null ||
        candidateLatencyMs == null ||
        currentLatencyMs <= 0 ||
        candidateLatencyMs <= 0 ||
        candidateLatencyMs >= currentLatencyMs
    ) return false
    val improvement = currentLatencyMs - candidateLatencyMs
    // 30% of the current latency, rounded up, computed without overflow.
    val requiredImprovement = currentLatencyMs / 10 * 3 + (currentLatencyMs % 10 * 3 + 9) / 10
    // Example: 400 to 250 passes (150 ≥ 120). 1000 to 800 fails (200 < 300).
    return improvement >= 150 && improvement >= requiredImprovement
}
