package io.prirofen.android.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticReason
import io.prirofen.core.gramxray.Gramxray
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PriroFenService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var session: Long = -1L
    private var statusJob: Job? = null
    private var startup: Job? = null
    private val connectivityProbe = VpnConnectivityProbe()
    private val autoProbe = AutoConnectionProbe()
    private lateinit var platform: AndroidPlatform

    @Volatile private var tunDescriptor: ParcelFileDescriptor? = null
    private var bypassRunning = false

    @Volatile private var coreGeneration = 0L

    private var nativeGeneration = 0L

    private var autoRuntime: AutoRuntimePlan? = null
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    private var warmMeasuredAt = 0L

    @Volatile private var networkAvailable: Boolean? = null

    @Volatile private var measuredNetworkGeneration: Long? = null

    @Volatile private var stopping = false

    private val networkLock = Any()

    private val networkGeneration = AtomicLong()

    // Conflated: waiters only need to know that the network changed at least once.
    private val networkSignal = Channel<Unit>(Channel.CONFLATED)

    private val sessionTraffic = SessionTrafficAccumulator()

    companion object

    /**
     * Repeat calls return early once stopping is set, so the stop event and status change happen
     * once. Runtime updates run only while this service still owns VpnRuntime.
     */
    internal fun requestStop(reason: ResumeStop = ResumeStop.USER) {
        synchronized(networkLock) {
            if (stopping) return
            val owned = VpnRuntime.withServiceOwnership(this) {
                VpnRuntime.stopPersistentIntent(reason)
                event(
                    if (reason == ResumeStop.ACCESS) ConnectionEventKind.ACCESS_STOP else ConnectionEventKind.USER_STOP,
                    if (reason == ResumeStop.ACCESS) DiagnosticReason.AUTHORITY_REJECTED else DiagnosticReason.CANCELLED
                )
                VpnRuntime.invalidateSession()
                VpnRuntime.update { it.copy(status = VpnStatus.DISCONNECTING, reconnecting = false) }
            }
            // Set outside the ownership block, so a service that lost ownership still stops its
            // own work.
            stopping = true
            // Bumping the generation marks anything tied to the previous network generation as out
            // of date.
            networkGeneration.incrementAndGet()
            startup?.cancel()
            connectivityProbe.cancel()
            autoProbe.cancel()
            if (owned) {
                updateNotification()
            }
        }
        // Cleanup waits for the cancelled startup to finish, so the core is never torn down while
        // startup is still building it.
        scope.launch {
            startup?.join()
            withOwnedServiceLifecycle(lifecycleLock, { VpnRuntime.activeService === this@PriroFenService }) {
                cleanup()
                VpnRuntime.withServiceOwnership(this@PriroFenService) {
                    VpnRuntime.update { it.copy(status = VpnStatus.DISCONNECTING, credentials = null) }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    override fun onRevoke() {
        requestStop(ResumeStop.ACCESS)
        super.onRevoke()
    }

    /**
     * Unlike requestStop, there is no early return here: the service is going away in either case.
     */
    override fun onDestroy() {
        synchronized(networkLock) {
            stopping = true
            networkGeneration.incrementAndGet()
            startup?.cancel()
            connectivityProbe.cancel()
            autoProbe.cancel()
        }
        scope.launch {
            try {
                startup?.join()
                withOwnedServiceLifecycle(lifecycleLock, { VpnRuntime.activeService === this@PriroFenService }) {
                    cleanup()
                    VpnRuntime.withServiceOwnership(this@PriroFenService) {
                        VpnRuntime.detachService(this@PriroFenService)
                        VpnRuntime.update {
                            // An ERROR status is kept, so the failure stays visible after
                            // teardown.
                            if (it.status == VpnStatus.ERROR) {
                                it
                            } else {
                                it.copy(status = VpnStatus.DISCONNECTED)
                            }
                        }
                    }
                }
            } finally {
                // Cancelled last, from the scope's own coroutine, so cleanup finishes before the
                // scope ends.
                scope.cancel()
            }
        }
        super.onDestroy()
    }

    private fun closeCore(preserveTun: Boolean = false) {
        // Traffic is read only if a core was running. It is recorded under the current generation,
        // before the bump below.
        if (nativeGeneration > 0L || bypassRunning) {
            runCatching {
                sessionTraffic.update(coreGeneration, Gramxray.traffic(true), Gramxray.traffic(false))
            }
        }
        // Work tagged with the old generation can then be told apart from the next core.
        coreGeneration++
        statusJob?.cancel()
        statusJob = null
        autoProbe.cancel()
        runCatching { Gramxray.stop() }
        bypassRunning = false
        nativeGeneration = 0L
        autoRuntime = null
        warmMeasurements = emptyList()
        warmMeasuredAt = 0L
        // With preserveTun the tunnel descriptor stays open and referenced.
        if (!preserveTun) {
            runCatching { tunDescriptor?.close() }
            tunDescriptor = null
        }
    }

    private fun cleanup() {
        autoProbe.cancel()
        connectivityProbe.cancel()
        closeCore()
        // platform is lateinit and is unset if startup stopped before assigning it.
        if (::platform.isInitialized) {
            platform.stop()
        }
    }

    internal fun networkChanged(available: Boolean) {
        synchronized(networkLock) {
            if (!current()) return
            networkGeneration.incrementAndGet()
            networkAvailable = available
            // Forces a fresh measurement on the new network.
            measuredNetworkGeneration = null
            VpnRuntime.withSession(session) {
                VpnRuntime.update {
                    it.copy(
                        publicEgressAddress = null,
                        latencyMs = 0
                    )
                }
            }
            connectivityProbe.cancel()
            autoProbe.cancel()
            connecting(if (available) VpnConnectionPhase.RECONNECTING else VpnConnectionPhase.WAITING_FOR_NETWORK)
            event(
                if (available) ConnectionEventKind.NETWORK_CHANGED else ConnectionEventKind.NETWORK_LOST,
                if (!available) DiagnosticReason.NO_NETWORK else null
            )
            // On a conflated channel trySend succeeds while the channel is open, and repeated
            // changes merge into one signal.
            networkSignal.trySend(Unit)
        }
    }

    private fun ensureAuthority() {
        // A stale session is reported as cancellation, not as a connection failure.
        if (!current()) throw CancellationException("Obsolete VPN session")
        if (!VpnRuntime.authorityValid()) throw ConnectionFailure(DiagnosticReason.AUTHORITY_REJECTED)
    }

    private suspend fun awaitNetwork(budget: ConnectionBudget) {
        // Only false waits, and null (not yet known) counts as available. The loop polls every 200
        // ms and rechecks authority and the budget each pass.
        while (networkAvailable == false) {
            ensureAuthority()
            if (budget.expired(SystemClock.elapsedRealtime())) {
                throw ConnectionFailure(DiagnosticReason.NO_NETWORK)
            }
            connecting(VpnConnectionPhase.WAITING_FOR_NETWORK)
            delay(200)
        }
        // Checked again because the loop body may never have run.
        ensureAuthority()
    }

    private class ConnectionFailure(
        val reason: DiagnosticReason
    ) : Exception()
}
