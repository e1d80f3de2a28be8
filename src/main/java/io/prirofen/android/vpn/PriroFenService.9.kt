package io.prirofen.android.vpn

import android.net.VpnService
import android.os.SystemClock
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.core.gramxray.Gramxray
import kotlinx.coroutines.withTimeoutOrNull

class PriroFenService : VpnService() {
    private companion object {
        private const val DEFAULT_UNREACHABLE_PROBE_TIMEOUT_MS = 10_000L
        private const val BYPASS_UNREACHABLE_PROBE_TIMEOUT_MS = 35_000L
        private const val WARM_MEASUREMENT_MAX_AGE_MS = 5 * 60_000L
    }

    private var bypassRunning = false
    private var lastTunCheckAt = 0L
    private var routeNeedsRebuild = false
    @Volatile
    private var session = -1L
    private val networkLock = Any()
    private val smartAuto = SmartAutoPolicy()
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    private var warmMeasuredAt = 0L

    // Measures the automatic candidates, ranks them and tries them in order within the budget.
    private suspend fun tryAutomaticSwitch(
        plan: AutoRuntimePlan,
        previous: RuntimeConnectionProfile,
        token: Long,
        network: Long,
        trigger: SmartAutoTrigger,
        budget: ConnectionBudget,
    ): Boolean {
        val probeNow = SystemClock.elapsedRealtime()
        // Only a verified unreachable route is quarantined before the candidates are picked.
        if (trigger == SmartAutoTrigger.UNREACHABLE) {
            smartAuto.quarantine(previous.key, probeNow)
            event(ConnectionEventKind.RECOVERY_STARTED)
        }
        val allowedCandidates = plan.matching(VpnRuntime.autoCandidates()).filter {
            // The previous route stays in the list even when quarantined, so its latency is still
            // measured and can be compared against the candidates.
            it.key == previous.key || !smartAuto.isQuarantined(it.key, probeNow)
        }
        val warmAge = probeNow - warmMeasuredAt
        val warm = warmMeasurements
            .takeIf { warmAge in 0 until WARM_MEASUREMENT_MAX_AGE_MS } ?: emptyList()
        val needsProbeBeforeConnect = trigger == SmartAutoTrigger.UNREACHABLE && warm.isNotEmpty()
        // The early probe measures only the candidates the warm ranking would try, before falling
        // back to measuring everything.
        val liveMeasurementsBeforeSwitch = if (needsProbeBeforeConnect) {
            val probed = autoConnectionAttempts(
                tryAutomaticSwitchRanked(allowedCandidates, this, previous, warm),
            )
            liveMeasurements(
                plan = plan,
                candidates = allowedCandidates.filter { it.key in probed },
                token = token,
                network = network,
                budget = budget,
            )
        } else {
            emptyList()
        }
        // All candidates are measured when the early probe produced no latency.
        val freshMeasurements = if (liveMeasurementsBeforeSwitch.any { it.latencyMillis != null }) {
            liveMeasurementsBeforeSwitch
        } else {
            liveMeasurements(plan, allowedCandidates, token, network, budget)
        }
        // Measuring suspends, so the plan, token or network may have changed meanwhile; nothing is
        // switched in that case.
        if (!liveRouteCurrent(plan, token, network)) return false

        val currentLatency = freshMeasurements.firstOrNull { it.key == previous.key }?.latencyMillis
        // Without an unreachable route, a candidate must be clearly better to be tried.
        val ranked = tryAutomaticSwitchRanked(allowedCandidates, this, previous, freshMeasurements)
            .filter { candidate ->
                trigger == SmartAutoTrigger.UNREACHABLE || shouldSwitchForDegradation(
                    current = currentLatency,
                    candidate = candidate.latencyMillis,
                    candidateSamples = freshMeasurements.firstOrNull {
                        it.key == candidate.key
                    }?.samples ?: 0,
                )
            }
        val probeLimit = autoConnectionAttempts(ranked)
        for (candidateKey in probeLimit) {
            // The budget is checked before each candidate, and a refused attempt ends the whole
            // switch.
            if (budget.expired(SystemClock.elapsedRealtime())) break
            val candidate = allowedCandidates.firstOrNull { it.key == candidateKey } ?: continue
            if (!tryAutomaticSwitchValid(this, plan, token, network, previous, candidate)) return false
            if (!budget.takeAttempt()) return false
            connecting(VpnConnectionPhase.SWITCHING)
            when (
                switchAutoRoute(
                    key = previous.key,
                    candidate = candidateKey,
                    isTokenCurrent = {
                        tryAutomaticSwitchValid(this, plan, token, network, previous, candidate)
                    },
                    switchCandidate = { key ->
                        synchronized(networkLock) {
                            // Validity is re-checked under networkLock so a stale token or network
                            // never reaches Gramxray.switchRoute.
                            if (!tryAutomaticSwitchValid(
                                    this,
                                    plan,
                                    token,
                                    network,
                                    previous,
                                    candidate,
                                )
                            ) {
                                false
                            } else {
                                // requireNotNull throws if the plan has no tag for this key.
                                Gramxray.switchRoute(
                                    requireNotNull(plan.tag(key)),
                                    token,
                                )
                                routeNeedsRebuild = true
                                true
                            }
                        }
                    },
                    probeCandidate = {
                        val remaining = budget.remaining(SystemClock.elapsedRealtime())
                        withTimeoutOrNull(
                            minOf(
                                if (bypassRunning) {
                                    BYPASS_UNREACHABLE_PROBE_TIMEOUT_MS
                                } else {
                                    DEFAULT_UNREACHABLE_PROBE_TIMEOUT_MS
                                },
                                remaining,
                            ).coerceAtLeast(1L),
                        ) {
                            probeRoute(network)
                        } == true
                    },
                )
            ) {
                // Success is committed only if the switch is still valid under the lock and the
                // session still matches.
                SmartAutoSwitchOutcome.SUCCESS -> return synchronized(networkLock) {
                    if (!tryAutomaticSwitchValid(this, plan, token, network, previous, candidate)) return@synchronized false
                    if (!VpnRuntime.withSession(session) {
                            tryAutomaticSwitchLambda8(freshMeasurements, this, candidate, candidateKey)
                        }
                    ) {
                        return@synchronized false
                    }
                    true
                }
                SmartAutoSwitchOutcome.CONFIRMATION_FAILED -> {
                    // The candidate is quarantined and the current route is marked healthy again.
                    smartAuto.quarantine(candidateKey, SystemClock.elapsedRealtime())
                    return synchronized(networkLock) {
                        if (!tryAutomaticSwitchValid(this, plan, token, network, previous, candidate)) return@synchronized false
                        // This clears the rebuild flag that switchCandidate set when it applied
                        // the route.
                        routeNeedsRebuild = false
                        smartAuto.healthyWithoutLatency(SystemClock.elapsedRealtime())
                        lastTunCheckAt = SystemClock.elapsedRealtime()
                        confirmed()
                        true
                    }
                }
                // A failed probe quarantines only this candidate and moves on to the next one.
                SmartAutoSwitchOutcome.PROBE_FAILED -> {
                    smartAuto.quarantine(candidateKey, SystemClock.elapsedRealtime())
                    continue
                }
                // A route failure stops the loop without trying the remaining candidates.
                SmartAutoSwitchOutcome.ROUTE_FAILED -> return false
            }
        }
        return false
    }

}
