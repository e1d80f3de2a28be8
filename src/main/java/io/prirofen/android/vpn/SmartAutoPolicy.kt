package io.prirofen.android.vpn

/**
 * Conservative health policy for Smart Auto. A single failed or slow sample is
 * a hint, not proof: failures and slow responses must form a streak before a
 * trigger is reported.
 */
internal class SmartAutoPolicy {
    var baselineLatencyMs: Long? = null
        private set
    var consecutiveFailures = 0
        private set
    private var consecutiveSlowSamples = 0
    private var lastNowMs: Long? = null
    private var switchedAtMs: Long? = null
    private val quarantinedAt = mutableMapOf<ConnectionKey, Long>()

    /**
     * Record a failed proxy probe. A [corroborated] failure counts twice, so it
     * reports UNREACHABLE at once; a single uncorroborated probe never does.
     */
    fun observeFailure(nowMs: Long, corroborated: Boolean = false): SmartAutoTrigger? {
        val unreachable = observe(null, nowMs)
        // Stop after one sample if it already triggered or the failure is uncorroborated. The
        // repeat uses the same nowMs, which acceptTime allows.
        if (unreachable != null || !corroborated) return unreachable
        return observe(null, nowMs)
    }

    fun observe(latencyMs: Long?, nowMs: Long): SmartAutoTrigger? {
        // Negative or backward timestamps are ignored and change no state.
        if (!acceptTime(nowMs)) return null
        if (latencyMs == null || latencyMs <= 0) {
            // A missing or non-positive latency counts as a failed sample and
            // breaks the slow-response streak.
            consecutiveSlowSamples = 0
            // The cap keeps the counter bounded, and every later failure still reports
            // UNREACHABLE.
            consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(2)
            return if (consecutiveFailures >= 2) SmartAutoTrigger.UNREACHABLE else null
        }
        consecutiveFailures = 0
        val baseline = baselineLatencyMs
        // The first positive sample becomes the baseline and is never judged slow.
        if (baseline == null) {
            baselineLatencyMs = latencyMs
            consecutiveSlowSamples = 0
            return null
        }
        // Example: baseline 200 gives 600, which the 800 floor raises. Baseline 400 gives 1200.
        val relativeLimit = if (baseline > Long.MAX_VALUE / 3) Long.MAX_VALUE else baseline * 3
        val slowLimit = maxOf(SMART_AUTO_SLOW_FLOOR_MS, relativeLimit)
        val slow = latencyMs > slowLimit
        // Within the cooldown after a switch, slow samples clear the streak instead of building
        // it.
        val cooldownBlocksDegraded = switchedAtMs?.let { nowMs - it < SMART_AUTO_COOLDOWN_MS } == true
        if (slow && !cooldownBlocksDegraded) {
            // Saturate instead of discarding evidence. Every slow confirmation
            // is actionable (subject to the switch cooldown), so the state
            // machine must not need an additional healthy sample before it may
            // emit another DEGRADED decision.
            consecutiveSlowSamples = (consecutiveSlowSamples + 1).coerceAtMost(3)
            return if (consecutiveSlowSamples >= 3) SmartAutoTrigger.DEGRADED else null
        } else {
            consecutiveSlowSamples = 0
        }
        return null
    }

    /**
     * Record a healthy sample that has no latency measurement, clearing both
     * the failure streak and the slow-response streak.
     */
    fun healthyWithoutLatency(nowMs: Long) {
        if (!acceptTime(nowMs)) return
        consecutiveFailures = 0
        consecutiveSlowSamples = 0
    }

    /** Replace streak/baseline state after a new candidate is connected. */
    fun routeConfirmed(latencyMs: Long?, nowMs: Long, switched: Boolean = false) {
        if (!acceptTime(nowMs)) return
        // A missing or non-positive latency clears the baseline, so the next positive sample sets
        // a new one.
        baselineLatencyMs = latencyMs?.takeIf { it > 0 }
        consecutiveFailures = 0
        consecutiveSlowSamples = 0
        if (switched) switchedAtMs = nowMs
    }

    fun quarantine(key: ConnectionKey, nowMs: Long) {
        if (!acceptTime(nowMs)) return
        // Drop expired entries before recording the new one.
        quarantinedAt.entries.removeAll { nowMs - it.value >= SMART_AUTO_QUARANTINE_MS }
        quarantinedAt[key] = nowMs
    }

    fun isQuarantined(key: ConnectionKey, nowMs: Long): Boolean =
        quarantinedAt[key]?.let { nowMs < it || nowMs - it < SMART_AUTO_QUARANTINE_MS } == true

    fun reset() {
        baselineLatencyMs = null
        consecutiveFailures = 0
        consecutiveSlowSamples = 0
        // Clearing lastNowMs lets earlier timestamps be accepted again.
        lastNowMs = null
        switchedAtMs = null
        quarantinedAt.clear()
    }

    private fun acceptTime(nowMs: Long): Boolean {
        if (nowMs < 0 || lastNowMs?.let { nowMs < it } == true) return false
        lastNowMs = nowMs
        return true
    }
}
