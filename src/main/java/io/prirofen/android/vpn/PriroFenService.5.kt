package io.prirofen.android.vpn

import android.net.VpnService
import android.os.SystemClock
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticReason
import io.prirofen.core.gramxray.Gramxray
import io.prirofen.core.gramxray.Protector
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

class PriroFenService : VpnService() {
    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var session = -1L
    private val autoProbe = AutoConnectionProbe()
    private var rankedAutoRoutes: List<RankedAutoRoute> = emptyList()
    private val networkLock = Any()
    private val networkGeneration = AtomicLong()
    @Volatile private var measuredNetworkGeneration: Long? = null
    private var smartNetworkGeneration = -1L
    private var smartProfileIdentity: String? = null
    private val smartAuto = SmartAutoPolicy()
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    private var warmMeasuredAt = 0L
    private var activeProfile: RuntimeConnectionProfile? = null
    private var autoCacheIdentity: String? = null
    private var autoRuntime: AutoRuntimePlan? = null
    private var bypassRunning = false
    private lateinit var connectionHaptics: ConnectionHaptics
    private var lastTunCheckAt = 0L
    private var nativeGeneration = 0L
    private lateinit var platform: AndroidPlatform
    private var routeNeedsRebuild = false

    /**
     * Tries the ranked attempts in order until one is confirmed by a probe; returns on success and
     * otherwise throws ConnectionFailure with the last attempt's reason.
     */
    private suspend fun establish(recovering: Boolean, budget: ConnectionBudget) {
        // With no attempts left, fail before any network or profile work.
        if (budget.remainingAttempts == 0) throw ConnectionFailure(DiagnosticReason.HTTPS_UNCONFIRMED)
        val probeGeneration = networkGeneration.get()
        val profileIdentity = autoProbe.identity(controlNetwork()?.networkHandle ?: -1L, VpnRuntime.autoCandidates())
        // Smart policy state is reset when the network generation or the candidate identity
        // changed since the last confirmed route.
        if (smartNetworkGeneration != probeGeneration || smartProfileIdentity != profileIdentity) smartAuto.reset()
        smartProfileIdentity = profileIdentity
        val attempts = optimizedAttempts(recovering, budget)
        if (attempts.isEmpty()) throw ConnectionFailure(DiagnosticReason.NO_READY_PROFILE)
        if (recovering) event(ConnectionEventKind.RECOVERY_STARTED)
        // Stays the reported reason if no attempt reaches the try block, for example when every
        // key lacks a profile.
        var lastReason: DiagnosticReason = DiagnosticReason.HTTPS_UNCONFIRMED
        for ((index, key) in attempts.withIndex()) {
            ensureAuthority()
            awaitNetwork(budget)
            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
            // A key without a profile is skipped before takeAttempt, so it does not use up the
            // budget.
            val profile = VpnRuntime.connectionProfile(key) ?: continue
            if (!budget.takeAttempt()) break
            // A measurement is shown only while it belongs to the current network generation.
            val measuredRoute = rankedAutoRoutes.firstOrNull { it.key == key }?.takeIf {
                measuredNetworkGeneration == networkGeneration.get()
            }
            // A false result from withSession means this session was superseded, so the attempt
            // ends as a cancellation.
            if (!VpnRuntime.withSession(session) {
                    VpnRuntime.update {
                        // Recovery clears the egress country and latency, because the earlier
                        // values describe the route being replaced.
                        if (recovering) {
                            it.copy(
                                isServiceRunning = true,
                                egressCountry = "",
                                egressLatencyMillis = null,
                                connectionAttempt = index + 1,
                                connectionAttempts = attempts.size,
                                lastError = null,
                            )
                        } else {
                            it.copy(
                                isServiceRunning = true,
                                connectionAttempt = index + 1,
                                connectionAttempts = attempts.size,
                                egressCountry = measuredRoute?.countryCode.orEmpty(),
                                egressLatencyMillis = measuredRoute?.latencyMillis,
                                lastError = null,
                            )
                        }
                    }
                }
            ) throw CancellationException()
            event(ConnectionEventKind.ATTEMPT_STARTED)
            try {
                // Bypass gets 85 s and other transports 12 s, capped by the remaining budget. For
                // example, 85 000 with 30 000 left gives 30 000.
                val timeout = if (key.transport == VpnTransport.BYPASS) 85_000L else 12_000L
                withTimeout(minOf(timeout, budget.remaining(SystemClock.elapsedRealtime()))) {
                    // The TUN is kept across attempts so the VPN interface is not torn down
                    // between routes.
                    closeCore(preserveTun = true)
                    ensureAuthority()
                    val current = VpnRuntime.state.value
                    val plan =
                        if (current.connectionMode == VpnConnectionMode.AUTO) {
                            autoRuntimePlan(
                                listOf(profile) + VpnRuntime.autoCandidates(),
                                key,
                            )
                        } else {
                            null
                        }
                    val config =
                        plan?.config ?: VpnRuntime.repository!!
                            .forConnection(profile.name, profile.json, key.transport)
                    currentCoroutineContext().ensureActive()
                    ensureAuthority()
                    if (!VpnRuntime.profileIsCurrent(profile)) {
                        throw ConnectionFailure(DiagnosticReason.NO_READY_PROFILE)
                    }
                    // An existing TUN descriptor is reused; a new one is opened only when none is
                    // held.
                    val tun = getTunDescriptor()?.fd ?: platform.openTun(key.transport == VpnTransport.BYPASS)
                    val socketProtector =
                        object : Protector {
                            override fun protect(fd: Long): Boolean = this@PriroFenService.protect(fd.toInt())
                        }
                    if (key.transport == VpnTransport.BYPASS) {
                        Gramxray.startBypass(config, tun.toLong(), socketProtector, platform.physicalDns())
                        bypassRunning = true
                        // Only the surrounding timeout or an authority failure ends this wait.
                        while (!Gramxray.bypassConnected()) { ensureAuthority(); delay(250) }
                    } else {
                        Gramxray.start(config, tun, socketProtector)
                    }
                    nativeGeneration = Gramxray.activeGeneration()
                    autoRuntime = plan
                    // The freshly started core already runs the current route, so no rebuild is pending.
                    this@PriroFenService.routeNeedsRebuild = false
                    currentCoroutineContext().ensureActive()
                    ensureAuthority()
                    connectStatusClient()
                    // Wait until the established TUN is in use as the VPN network.
                    while (getTunDescriptor() != null && !usesVpnNetwork()) { ensureAuthority(); delay(50) }
                    awaitNetwork(budget)
                    var probedGeneration = networkGeneration.get()
                    var probeConfirmed = probe(probedGeneration)
                    while (true) {
                        if (probeConfirmed) {
                            currentCoroutineContext().ensureActive()
                            ensureAuthority()
                            // The generation check and the publishing run together under
                            // networkLock. A probe from an older generation falls through and the
                            // loop probes again.
                            synchronized(networkLock) {
                                if (probedGeneration != networkGeneration.get()) return@synchronized
                                if (!VpnRuntime.profileIsCurrent(profile)) {
                                    throw ConnectionFailure(DiagnosticReason.NO_READY_PROFILE)
                                }
                                activeProfile = profile
                                if (!VpnRuntime.withSession(session) {
                                        publishActiveRoute(
                                            profile,
                                            measuredRoute?.latencyMillis?.takeIf {
                                                measuredNetworkGeneration == probedGeneration
                                            },
                                        )
                                        confirmed()
                                        VpnRuntime.confirmedProfile(profile)
                                        autoCacheIdentity?.let { AUTO_ROUTE_CACHE.confirmed(it, key) }
                                        connectionHaptics.confirmed()
                                    }
                                ) throw CancellationException()
                                // Leaves withTimeout, so the success handling after the block
                                // runs.
                                return@withTimeout
                            }
                        } else if (probedGeneration == networkGeneration.get()) {
                            // A failed probe on an unchanged network ends non-bypass routes at
                            // once. Bypass retries every second until the budget expires.
                            if (
                                key.transport != VpnTransport.BYPASS ||
                                    budget.expired(SystemClock.elapsedRealtime())
                            ) {
                                throw ConnectionFailure(DiagnosticReason.HTTPS_UNCONFIRMED)
                            }
                            delay(1_000)
                        }
                        // Reached after a stale confirmation, a network change or a bypass retry;
                        // the next probe uses the new generation.
                        awaitNetwork(budget)
                        probedGeneration = networkGeneration.get()
                        probeConfirmed = probe(probedGeneration)
                    }
                }
                // Record the confirmed route in the smart policy for the current network.
                if (smartNetworkGeneration != networkGeneration.get()) smartAuto.reset()
                smartNetworkGeneration = networkGeneration.get()
                smartAuto.routeConfirmed(
                    measuredRoute?.latencyMillis?.takeIf {
                        measuredNetworkGeneration == networkGeneration.get()
                    },
                    SystemClock.elapsedRealtime(),
                    immediate = recovering,
                )
                lastTunCheckAt = SystemClock.elapsedRealtime()
                // Warm measurements are saved only when the ranking was measured on the current
                // network, each with a count of 1.
                measuredNetworkGeneration.takeIf { it == networkGeneration.get() }?.let {
                    warmMeasurements =
                        rankedAutoRoutes.map {
                            AutoRouteMeasurement(it.key, it.latencyMillis, 1)
                        }
                    warmMeasuredAt = SystemClock.elapsedRealtime()
                }
                return
            } catch (failure: ConnectionFailure) {
                // An authority rejection stops every remaining attempt instead of trying the next
                // route.
                if (failure.reason == DiagnosticReason.AUTHORITY_REJECTED) throw failure
                lastReason = failure.reason
            } catch (_: TimeoutCancellationException) {
                currentCoroutineContext().ensureActive()
                ensureAuthority()
                lastReason = DiagnosticReason.TIME_BUDGET
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                ensureAuthority()
                lastReason = DiagnosticReason.CORE_START_FAILED
            }
            // Every failed attempt is recorded against the cache identity and closes the core
            // while keeping the TUN for the next key.
            autoCacheIdentity?.let { AUTO_ROUTE_CACHE.failed(it, key) }
            event(ConnectionEventKind.ATTEMPT_FAILED, lastReason)
            closeCore(preserveTun = true)
        }
        throw ConnectionFailure(lastReason)
    }

    private companion object {
        /**
         * Held in the companion object, so route results are shared across service instances in
         * the same process.
         */
        private val AUTO_ROUTE_CACHE = AutoRouteCache()
    }
}
