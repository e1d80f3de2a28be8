package io.prirofen.android.vpn

import android.net.VpnService
import android.os.SystemClock
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticReason
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class PriroFenService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val networkLock = Any()
    private val networkGeneration = AtomicLong()
    /**
     * Conflated, so several network changes before the session loop wakes collapse into one
     * pending wake-up.
     */
    private val networkSignal = Channel<Unit>(Channel.CONFLATED)
    private var bypassRunning = false
    private var nativeGeneration = 0L
    @Volatile private var networkAvailable: Boolean? = null
    private var activeProfile: RuntimeConnectionProfile? = null
    private var autoRuntime: AutoRuntimePlan? = null
    private val autoProbe = AutoConnectionProbe()

    private suspend fun maintainSession() {
        val policy = SessionHealthPolicy()
        while (true) {
            ensureAuthority()
            val interval = if (VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO) {
                10_000L
            } else {
                45_000L
            }
            // Wakes early on a network signal, and never sleeps past the remaining authority time;
            // the timeout is kept at least 1 ms.
            withTimeoutOrNull(
                minOf(interval, VpnRuntime.authorityRemainingMillis()).coerceAtLeast(1),
            ) { networkSignal.receive() }
            ensureAuthority()
            val budget = connectionBudget()
            if (VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO) {
                maintainAutomaticRoute(budget)
                continue
            }
            while (true) {
                if (budget.expired(SystemClock.elapsedRealtime())) {
                    throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
                }
                // The generation is sampled before the liveness proof, and the
                // session is confirmed only if it is still current after the
                // proof finishes.
                awaitNetwork(budget)
                val generation = networkGeneration.get()
                val probeTimeout = minOf(
                    if (bypassRunning) 35_000L else 10_000L,
                    budget.remaining(SystemClock.elapsedRealtime()),
                ).coerceAtLeast(1)
                // A timed-out probe yields null, which counts as a failed proof, the same as
                // false.
                val proofCurrent = withTimeoutOrNull(probeTimeout) { probe(generation) } == true
                ensureAuthority()
                // The network changed during the proof, so its result is discarded and the proof
                // is retried without counting a failure.
                if (generation != networkGeneration.get()) continue
                if (proofCurrent) {
                    policy.confirmed()
                    // Rechecked under the lock because the generation can advance between the
                    // check above and confirming.
                    synchronized(networkLock) {
                        if (generation == networkGeneration.get()) {
                            confirmed()
                        }
                    }
                    break
                }
                event(ConnectionEventKind.HEALTH_CHECK_FAILED, DiagnosticReason.HTTPS_UNCONFIRMED)
                connecting(VpnConnectionPhase.VERIFYING)
                // Retry the proof until the policy gives up, then rebuild the
                // tunnel.
                if (!policy.failed()) {
                    // Waits 1.5 s between proofs, or less when the budget is nearly spent.
                    delay(minOf(1_500L, budget.remaining(SystemClock.elapsedRealtime())))
                    continue
                }
                if (budget.expired(SystemClock.elapsedRealtime())) {
                    throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
                }
                establish(recovering = true, budget = budget)
                // The rebuilt tunnel starts with a fresh failure count.
                policy.confirmed()
                break
            }
        }
    }

    private fun publishActiveRoute(profile: RuntimeConnectionProfile, latency: Long?) {
        activeProfile = profile
        VpnRuntime.update {
            it.copy(
                profileName = profile.name,
                serverId = profile.key.serverId,
                transport = profile.key.transport,
                reconnecting = false,
                latency = latency,
                freshAutoLoad = freshAutoLoad(profile, System.currentTimeMillis()),
            )
        }
    }

    private fun liveRouteCurrent(
        plan: AutoRuntimePlan,
        token: Long,
        network: Long,
    ): Boolean {
        val active = activeProfile
        return current() &&
            VpnRuntime.authorityValid() &&
            networkAvailable != false &&
            network == networkGeneration.get() &&
            token == nativeGeneration &&
            autoRuntime == plan &&
            active != null &&
            VpnRuntime.profileIsCurrent(active) &&
            VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO
    }

    private suspend fun liveMeasurements(
        plan: AutoRuntimePlan,
        profiles: List<RuntimeConnectionProfile>,
        token: Long,
        network: Long,
        budget: ConnectionBudget,
        limit: Long = 6_000L,
    ): List<AutoRouteMeasurement> {
        val timeout = minOf(
            limit,
            budget.remaining(SystemClock.elapsedRealtime()),
        )
        // Under 100 ms of time is left, so no measurement is attempted and no routes are reported.
        if (timeout < 100L) return emptyList()
        return try {
            autoProbe.measureActive(
                plan,
                profiles,
                token,
                timeout,
            ) { liveRouteCurrent(plan, token, network) }
        } catch (error: CancellationException) {
            // Rethrows if this coroutine itself was cancelled, so only cancellations from inside
            // the measurement reach the check below.
            currentCoroutineContext().ensureActive()
            ensureAuthority()
            // A cancellation while the route is still current is genuine; otherwise
            // the measurement was cut short by a route or network change.
            if (liveRouteCurrent(plan, token, network)) throw error else emptyList()
        } catch (_: Exception) {
            currentCoroutineContext().ensureActive()
            ensureAuthority()
            emptyList()
        }
    }

    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()
}
