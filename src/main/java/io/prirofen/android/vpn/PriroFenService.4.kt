package io.prirofen.android.vpn

import android.net.VpnService
import io.prirofen.core.gramxray.Protector
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

class PriroFenService : VpnService() {
    private var activeProfile: RuntimeConnectionProfile? = null
    @Volatile private var session = -1L
    @Volatile private var networkAvailable: Boolean? = null
    @Volatile private var measuredNetworkGeneration: Long? = null
    private val networkGeneration = AtomicLong()
    private val autoProbe = AutoConnectionProbe()
    private var rankedAutoRoutes: List<RankedAutoRoute> = emptyList()
    private var autoCacheIdentity: String? = null
    internal lateinit var platform: AndroidPlatform
    private val networkLock = Any()

    // Builds the ordered connection attempts. In AUTO mode the candidates are measured (or
    // taken from the route cache) and ranked for the current network; if the network changes
    // meanwhile, the plain connection plan is returned instead.
    private suspend fun optimizedAttempts(recovering: Boolean, budget: ConnectionBudget): List<ConnectionKey> {
        val base = VpnRuntime.connectionPlan(if (recovering) activeProfile?.key else null)
        // Kept so a recovery on the same network and candidate set can be told apart from a fresh
        // start; the fields are cleared so a plain plan never carries stale ranking.
        val previousCacheIdentity = autoCacheIdentity
        autoCacheIdentity = null
        rankedAutoRoutes = emptyList()
        measuredNetworkGeneration = null
        if (VpnRuntime.state.value.connectionMode != VpnConnectionMode.AUTO) return base
        val candidates = VpnRuntime.autoCandidates()
        if (candidates.isEmpty()) return base
        closeCore(true)
        ensureAuthority()
        awaitNetwork(budget)
        val network = controlNetwork() ?: return base
        val epoch = networkGeneration.get()
        val cacheIdentity = autoProbe.identity(network.networkHandle, candidates)
        autoCacheIdentity = cacheIdentity
        val cache = AUTO_ROUTE_CACHE
        // Recovering on an unchanged identity marks the active key as failed, so the ranking below
        // demotes it.
        if (recovering && cacheIdentity == previousCacheIdentity) activeProfile?.key?.let { cache.failed(cacheIdentity, it) }
        val measured = cache.load(cacheIdentity, android.os.SystemClock.elapsedRealtime()) ?: run {
            val measurementBudget = autoMeasurementBudget(budget.remaining(android.os.SystemClock.elapsedRealtime()))
            // Under 100 ms no probe runs and ranking uses no measurements.
            if (measurementBudget < 100L) null else {
                if (!VpnRuntime.withSession(session) {
                        VpnRuntime.update { it.copy(autoMeasuring = true, autoRoute = null, autoLatencyMillis = null, autoReachable = 0) }
                    }) throw CancellationException()
                try {
                    val protector = object : Protector {
                        override fun protect(socket: Long): Boolean {
                            // Only descriptors that fit an Int and are not stdio get protected.
                            if (socket !in 3..0x7fff_ffffL) return false
                            return platform.protect(socket.toInt())
                        }
                    }
                    // Probes stop once the session is stale, the network is lost, the generation
                    // moves or the control network handle differs.
                    val live = { current() && networkAvailable != false && epoch == networkGeneration.get() && controlNetwork()?.networkHandle == network.networkHandle }
                    val results = autoProbe.measure(candidates, protector, measurementBudget, live::invoke)
                    ensureAuthority()
                    // Results from a superseded generation, or empty results, are never cached.
                    if (epoch == networkGeneration.get() && results.isNotEmpty()) cache.store(cacheIdentity, android.os.SystemClock.elapsedRealtime(), results)
                    results
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    // Other failures fall back to no measurements, while cancellation and
                    // authority are still enforced.
                    coroutineContext.ensureActive()
                    ensureAuthority()
                    emptyList()
                } finally {
                    VpnRuntime.withSession(session) { VpnRuntime.update { it.copy(autoMeasuring = false) } }
                }
            }
        }
        ensureAuthority()
        if (epoch != networkGeneration.get() || controlNetwork()?.networkHandle != network.networkHandle) {
            autoCacheIdentity = null
            return base
        }
        val priority = base.mapNotNull { key -> candidates.find { it.key == key } }
        // distinctBy keeps first occurrences: base [B, X] with candidates [A, B, C] gives [B, A,
        // C].
        val fallbacks = (priority + candidates).distinctBy { it.key }
        rankedAutoRoutes = rankAutoRoutes(fallbacks, measured ?: emptyList(), cache.failures(cacheIdentity), System.currentTimeMillis())
        // The generation check and recording the measured generation happen together under
        // networkLock.
        val applied = synchronized(networkLock) {
            if (epoch != networkGeneration.get()) false else {
                measuredNetworkGeneration = epoch
                VpnRuntime.withSession(session) {
                    VpnRuntime.update { state -> state.copy(autoReachable = measured?.count { it.latencyMillis != null } ?: 0) }
                }
            }
        }
        // False when the generation moved or the session no longer matches.
        if (!applied) {
            autoCacheIdentity = null
            return base
        }
        return autoConnectionAttempts(rankedAutoRoutes)
    }

    companion object {
        /**
         * Held in the companion, so it outlives a single service instance within the process.
         */
        private val AUTO_ROUTE_CACHE = AutoRouteCache()
    }
}
