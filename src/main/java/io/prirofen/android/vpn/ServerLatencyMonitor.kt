/*
 * Polls once a second for a snapshot of the underlying non-VPN network, the active service and the
 * auto-connect candidates, and publishes per-server latency through a state flow. In observe,
 * distinctUntilChanged on the snapshot identity means collectLatest restarts only when that
 * identity changes, and each round either reuses a cached result or calls measure. measure runs
 * bounded parallel probes through sample, which re-checks the identity before and after
 * connecting, so results from a changed path are dropped. The published map is cleared on every
 * identity change and when observation ends.
 */
package io.prirofen.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Periodically measures TCP connect latency to the auto-connect servers over the
 * physical (non-VPN) network and publishes the results per server id.
 */
class ServerLatencyMonitor(context: Context) {

    /**
     * The identity string is the only field compared when deciding whether a new round is needed.
     */
    private data class Snapshot(
        val network: Network,
        val service: PriroFenService?,
        val identity: String,
        val targets: List<ServerPingTarget>
    )

    /**
     * Sample() with defaults means the probe stopped before any connect started; attempted with a
     * null latency means a connect started but failed.
     */
    private data class Sample(
        val latencyMs: Long? = null,
        val attempted: Boolean = false
    )

    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * Starts empty and is reset to empty whenever the identity changes or observation stops.
     */
    private val mutableState = MutableStateFlow<Map<String, ServerLatency>>(emptyMap())
    val state: StateFlow<Map<String, ServerLatency>> = mutableState.asStateFlow()
    private val cache = ServerLatencyCache()
    private val identities = AutoConnectionProbe()

    /**
     * Returns null while the VPN is connecting or disconnecting, when no network or capabilities
     * are available, or when the network could route through a VPN.
     */
    private fun physicalNetwork(): Network? {
        if (VpnRuntime.state.value.status in setOf(
                VpnStatus.CONNECTING,
                VpnStatus.DISCONNECTING,
            )
        ) return null
        // While the service runs, measure over the network it uses for its own traffic.
        val activeService = VpnRuntime.activeService
        val network = if (activeService != null) {
            activeService.controlNetwork()
        } else {
            connectivity.activeNetwork
        } ?: return null
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
        /**
         * Requires both the NOT_VPN capability and the absence of a VPN transport.
         */
        return network.takeIf {
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * Returns null whenever there is nothing to measure, which observe treats as a reason to clear
     * the cache.
     */
    private fun snapshot(): Snapshot? {
        val activeService = VpnRuntime.activeService
        val network = physicalNetwork() ?: return null
        val linkProperties = connectivity.getLinkProperties(network) ?: return null
        // Example: for 30 candidates with server ids, VLESS ones sort first (sortedBy is stable),
        // duplicates by target id are removed and only the first 24 remain, so non-VLESS targets
        // are cut first.
        return VpnRuntime.autoCandidates()
            .filter { it.key.serverId != null }
            .takeIf { it.isNotEmpty() }
            ?.let { candidates ->
                val targets = candidates
                    .sortedBy { if (it.key.transport == VpnTransport.VLESS) 0 else 1 }
                    .mapNotNull(::serverPingTarget)
                    .distinctBy { it.id }
                    .take(MaximumTargets)
                    .takeIf { it.isNotEmpty() }
                    ?: return null
                // activeService was read before the network and candidates, so a service swap in
                // between makes the snapshot null.
                if (VpnRuntime.activeService !== activeService) return@let null
                Snapshot(
                    network = network,
                    service = activeService,
                    identity = buildString {
                        append(
                            identities.identity(
                                network.networkHandle,
                                candidates,
                            ),
                        )
                        append('/')
                        // Distinguishes service instances; a null service contributes 0.
                        append(System.identityHashCode(activeService))
                        append('/')
                        // Any change of the link properties yields a new identity.
                        append(linkProperties)
                    },
                    targets = targets,
                )
            }
        }

    /**
     * Runs on the IO dispatcher because socket connects block, and suspends until cancelled.
     */
    suspend fun observe() = withContext(Dispatchers.IO) {
        try {
            kotlinx.coroutines.flow
                .flow {
                    // Null snapshots are emitted too, so losing the network is observed within
                    // about a second.
                    while (currentCoroutineContext().isActive) {
                        emit(snapshot())
                        delay(1_000L)
                    }
                }
                .distinctUntilChanged { old, new -> old?.identity == new?.identity }
                .collectLatest { captured ->
                    mutableState.value = emptyMap()
                    // With nothing to measure, the state stays empty until a different snapshot
                    // arrives.
                    if (captured == null) {
                        cache.clear()
                        return@collectLatest
                    }
                    while (currentCoroutineContext().isActive) {
                        val now = SystemClock.elapsedRealtime()
                        val cached = cache.load(captured.identity, now)
                        if (cached != null) {
                            mutableState.value = cached
                        } else {
                            // Placeholders show every target as measuring while the round is in
                            // progress.
                            mutableState.value = captured.targets.associate { target ->
                                target.id to ServerLatency(status = ServerLatencyStatus.MEASURING)
                            }
                            val measured = measure(captured)
                            // Stops here if collectLatest cancelled this round for a newer
                            // snapshot.
                            currentCoroutineContext().ensureActive()
                            // The network, service or link changed during measurement, so the
                            // results describe a stale path; they are neither cached nor shown,
                            // and the round runs again after the next poll unless a new snapshot
                            // has replaced this one by then.
                            if (snapshot()?.identity != captured.identity) {
                                mutableState.value = emptyMap()
                                // Pauses before retrying so a changing path does not cause
                                // back-to-back measurements.
                                delay(1_000L)
                                continue
                            }
                            // Stored with the time measurement ended, not when it began.
                            cache.store(captured.identity, SystemClock.elapsedRealtime(), measured)
                            mutableState.value = measured
                        }
                        // Wait until the cached result expires, but at least 100 ms.
                        delay(cache.remaining(SystemClock.elapsedRealtime()).coerceAtLeast(100L))
                    }
                }
        } finally {
            // Consumers never see stale latency once observation is cancelled or fails.
            mutableState.value = emptyMap()
        }
        }

    /**
     * Worked example: 24 targets, 4 permits, 2 attempts of up to 1.5 s each gives up to 3 s per
     * target and six waves, about 18 s, so the 5 s budget cancels the rest.
     */
    private suspend fun measure(captured: Snapshot): Map<String, ServerLatency> = coroutineScope {
        val limiter = Semaphore(MaximumParallelProbes)
        // Probes on the IO dispatcher write concurrently, so a concurrent map is used.
        val outcomes = ConcurrentHashMap<String, ServerLatency>()
        withTimeoutOrNull(MeasurementBudget) {
            captured.targets.map { target ->
                async {
                    limiter.withPermit {
                        var attempted = false
                        val successes = mutableListOf<Long>()
                        repeat(Attempts) {
                            currentCoroutineContext().ensureActive()
                            val sample = sample(captured, target)
                            // Once any attempt started a connect, the target counts as attempted
                            // even if later attempts were skipped.
                            attempted = attempted || sample.attempted
                            sample.latencyMs?.let { successes.add(it) }
                        }
                        // Only a server with at least one started connection attempt gets a result.
                        outcomes[target.id] = if (attempted) serverLatencyResult(successes)
                        else ServerLatency()
                    }
                }
            }.awaitAll()
        }
        // Targets cut off by the budget get a default ServerLatency, and the map follows target
        // order.
        captured.targets.associate { target ->
            target.id to (outcomes[target.id] ?: ServerLatency())
        }
    }

    private suspend fun sample(
        captured: Snapshot,
        target: ServerPingTarget,
    ): Sample = coroutineScope {
        val socket = Socket()
        // Closes the socket when this probe is cancelled, which unblocks a pending connect.
        val closer = launch(start = CoroutineStart.UNDISPATCHED) {
            // Starting UNDISPATCHED lets this coroutine reach awaitCancellation before the socket
            // is used, so cancellation always closes it.
            try {
                awaitCancellation()
            } finally {
                runCatching { socket.close() }
            }
        }
        var attempted = false
        try {
            // Each identity check returns an unattempted Sample when the path has changed.
            val initial = snapshot() ?: return@coroutineScope Sample()
            if (initial.identity != captured.identity) return@coroutineScope Sample()

            val service = captured.service
            socket.reuseAddress = false
            // Protecting the socket through a different service instance would not match the
            // captured snapshot.
            if (VpnRuntime.activeService !== service) {
                return@coroutineScope Sample()
            }
            // An unprotected socket could be routed into the tunnel, so the probe is skipped.
            if (service != null && !service.protect(socket)) {
                return@coroutineScope Sample()
            }
            // Binding forces the connect over the captured physical network, not the default
            // route.
            captured.network.bindSocket(socket)
            currentCoroutineContext().ensureActive()
            val active = snapshot() ?: return@coroutineScope Sample()
            if (active.identity != captured.identity) return@coroutineScope Sample()

            // Name resolution also goes through the captured network; a lookup failure is caught
            // with attempted still false.
            val endpoint = InetSocketAddress(captured.network.getByName(target.address), target.port)
            val started = SystemClock.elapsedRealtimeNanos()
            // Set just before connecting, so a refused or timed-out connect counts as an attempted
            // failure.
            attempted = true
            socket.connect(endpoint, ConnectTimeoutMillis)
            // Example: a connect of 400,000 ns yields 0 ms, raised to 1 so a success never reads
            // as zero.
            val elapsed =
                ((SystemClock.elapsedRealtimeNanos() - started) / 1_000_000).coerceAtLeast(1L)
            // A blocking socket connect can finish a moment after its coroutine is
            // cancelled. Never turn that cancelled window into a fresh measurement.
            currentCoroutineContext().ensureActive()
            // A path change during the connect discards the measurement.
            if (snapshot()?.identity != captured.identity) return@coroutineScope Sample()
            Sample(latencyMs = elapsed, attempted = true)
        } catch (cancelled: CancellationException) {
            // Rethrown so the broader Exception handler below cannot swallow cancellation.
            throw cancelled
        } catch (_: Exception) {
            // A failure caused by cancellation closing the socket surfaces as cancellation
            // instead of being reported as a failed sample.
            currentCoroutineContext().ensureActive()
            // Failure after the connect started reports an attempted sample with no latency.
            Sample(attempted = attempted)
        } finally {
            // Closing again is harmless, and cancelling the closer lets coroutineScope return.
            runCatching { socket.close() }
            closer.cancel()
        }
    }

    /**
     * The budget is in milliseconds and bounds one full measure call, not a single probe.
     */
    private companion object {
        const val MaximumParallelProbes = 4
        const val MaximumTargets = 24
        const val Attempts = 2
        const val ConnectTimeoutMillis = 1_500
        const val MeasurementBudget = 5_000L
    }
}
