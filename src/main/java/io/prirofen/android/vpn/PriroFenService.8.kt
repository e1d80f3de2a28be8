package io.prirofen.android.vpn

import android.net.VpnService
import android.os.SystemClock
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticReason
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class PriroFenService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var activeProfile: RuntimeConnectionProfile? = null
    private var autoRuntime: AutoRuntimePlan? = null
    private var bypassRunning = false
    private var lastTunCheckAt = 0L
    private var nativeGeneration = 0L
    private var routeNeedsRebuild = false
    private val networkLock = Any()
    private val networkGeneration = AtomicLong()
    private val smartAuto = SmartAutoPolicy()
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    private var warmMeasuredAt = 0L
    private var smartNetworkGeneration = -1L

    // Keeps the automatic route healthy: probes the tunnel, lets the smart policy switch routes
    // and refreshes the warm measurements of the matching candidates.
    private suspend fun maintainAutomaticRoute(budget: ConnectionBudget) {
        while (true) {
            awaitNetwork(budget)
            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
            val networkToken = networkGeneration.get()
            // A new network generation drops the policy state and warm measurements and clears
            // lastTunCheckAt, so the next pass probes at once.
            if (smartNetworkGeneration != networkToken) {
                smartAuto.reset(); warmMeasurements = emptyList(); warmMeasuredAt = 0L
                smartNetworkGeneration = networkToken; lastTunCheckAt = 0L
            }
            val plan = autoRuntime
            val active = activeProfile
            if (plan == null || active == null || routeNeedsRebuild || !VpnRuntime.profileIsCurrent(active)) {
                establish(true, budget)
                return
            }
            val token = nativeGeneration
            val now = SystemClock.elapsedRealtime()
            val appliance = liveMeasurements(plan, listOf(active), token, networkToken, budget, 2_000L)
            val applianceMeasurement = appliance.firstOrNull()
            // Every suspension may outlive a network or native change; if so, the pass restarts
            // against the new generation.
            if (!liveRouteCurrent(plan, token, networkToken)) continue
            val applianceLatency = applianceMeasurement?.latencyMillis
            val unmeasured = applianceLatency == null
            val shouldProbe = applianceLatency == null ||
                now - lastTunCheckAt >= 45_000L ||
                VpnRuntime.state.value.status != VpnStatus.CONNECTED
            val healthy = if (shouldProbe) {
                // Allows 35 s while bypass runs, else 10 s, capped by the remaining budget and
                // kept at least 1 ms.
                val timeout = minOf(if (bypassRunning) 35_000L else 10_000L, budget.remaining(SystemClock.elapsedRealtime())).coerceAtLeast(1L)
                // The timestamp is set after the probe finishes or times out, whatever the result;
                // a timeout (null) counts as unhealthy.
                withTimeoutOrNull(timeout) { probe(networkToken) } == true.also { lastTunCheckAt = SystemClock.elapsedRealtime() }
            } else true
            if (!liveRouteCurrent(plan, token, networkToken)) continue
            val trigger = if (!healthy) {
                smartAuto.observeFailure(SystemClock.elapsedRealtime(), unmeasured)
            } else if (applianceLatency == null) {
                smartAuto.healthyWithoutLatency(SystemClock.elapsedRealtime())
                null
            } else {
                smartAuto.observe(applianceLatency, SystemClock.elapsedRealtime())
            }
            // A failure the policy does not act on yet is retried after at most 1.5 s, within the
            // budget.
            if (!healthy && trigger == null) {
                event(ConnectionEventKind.HEALTH_CHECK_FAILED, DiagnosticReason.HTTPS_UNCONFIRMED)
                connecting(VpnConnectionPhase.VERIFYING)
                delay(minOf(1_500L, budget.remaining(SystemClock.elapsedRealtime())))
                continue
            }
            trigger?.let {
                val switched = tryAutomaticSwitch(plan, active, token, networkToken, it, budget)
                if (!liveRouteCurrent(plan, token, networkToken)) continue
                if (switched) return
                if (it == SmartAutoTrigger.UNREACHABLE || routeNeedsRebuild) {
                    establish(true, budget); return
                }
            }
            if (healthy) {
                // Rechecked under networkLock so the route is still current while it is confirmed.
                synchronized(networkLock) {
                    if (liveRouteCurrent(plan, token, networkToken)) confirmed()
                }
            }
            // Candidates are re-measured at most every 5 minutes, and kept only if the route is
            // still current.
            if (SystemClock.elapsedRealtime() - warmMeasuredAt >= 300_000L) {
                val warm = liveMeasurements(plan, plan.matching(VpnRuntime.autoCandidates()), token, networkToken, budget)
                if (liveRouteCurrent(plan, token, networkToken)) {
                    warmMeasurements = warm
                    warmMeasuredAt = SystemClock.elapsedRealtime()
                }
            }
            // One healthy pass per call; the loop repeats only through continue.
            return
        }
    }

    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()
}
