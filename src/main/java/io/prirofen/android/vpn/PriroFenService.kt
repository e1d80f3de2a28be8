/*
 * Runs the VPN as a foreground VpnService. onStartCommand accepts either an explicit connect
 * carrying a session number or a restore after a system or sticky restart, then launches one
 * startup coroutine under a process-wide mutex. That coroutine waits for authority and network,
 * builds the tunnel from an ordered list of connection attempts and stays in maintainSession until
 * an exception ends it. Nearly every step checks current() and ensureAuthority(), so a stop, a
 * revoke, a newer session or lost authority surfaces as a cancellation or ConnectionFailure, and
 * the startup's finally block cleans up. Network callbacks bump networkGeneration and send a
 * conflated signal; this makes in-flight probes and measurements stale and wakes the maintenance
 * loop, while AUTO mode ranks cached or measured candidates and may switch routes inside the
 * running core.
 */
package io.prirofen.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.diagnostics.ConnectionDiagnosticEvent
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticEvents
import io.prirofen.android.diagnostics.DiagnosticMode
import io.prirofen.android.diagnostics.DiagnosticPhase
import io.prirofen.android.diagnostics.DiagnosticReason
import io.prirofen.android.diagnostics.DiagnosticTransport
import io.prirofen.core.gramxray.Gramxray
import io.prirofen.core.gramxray.Protector
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fields that requestStop, onDestroy and networkChanged write from other threads (stopping,
 * networkAvailable, measuredNetworkGeneration, networkGeneration) are volatile or atomic, and
 * those writers hold networkLock.
 */
class PriroFenService : VpnService() {
    /**
     * SupervisorJob keeps a failing child, such as the status poller, from cancelling the startup
     * job; the scope itself is cancelled only at the very end of the job that onDestroy launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in onCreate; controlNetwork() and cleanup() check isInitialized so they can run
     * before that.
     */
    internal lateinit var platform: AndroidPlatform
    private lateinit var connectionHaptics: ConnectionHaptics
    /**
     * The single connect-and-maintain coroutine. Repeat starts are ignored while it is unfinished,
     * and both stop paths cancel it and then join it before their own cleanup.
     */
    private var startup: Job? = null
    /**
     * Traffic polling loop for the current core; replaced by each startStatusPolling and cancelled
     * by closeCore.
     */
    private var statusJob: Job? = null
    /**
     * Read here as the open TUN. closeCore clears it unless preserveTun is set, so later attempts
     * reuse the same descriptor; probe fails while it is null.
     */
    @Volatile internal var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Profile of the last confirmed route. connectionPlan uses it as a hint when recovering, and
     * the smart switching logic treats it as the bound route.
     */
    private var activeProfile: RuntimeConnectionProfile? = null
    /**
     * AUTO plan the running core was started with. closeCore sets it to null, which makes
     * maintainAutomaticRoute rebuild through establish.
     */
    private var autoRuntime: AutoRuntimePlan? = null
    /**
     * Ranking from the latest optimizedAttempts, cleared at the start of each call; establish and
     * the warm seeding read per-key latencies from it.
     */
    private var rankedAutoRoutes: List<RankedAutoRoute> = emptyList()
    private val connectivityProbe = VpnConnectivityProbe()
    private val autoProbe = AutoConnectionProbe()
    /**
     * Guards stop flags, generation bumps and the confirm or publish sections, so a network change
     * cannot slip between the generation check and the confirmation.
     */
    private val networkLock = Any()
    /**
     * Key into AUTO_ROUTE_CACHE for the current network handle and candidate set. It is null
     * whenever ranking was abandoned, and then attempt outcomes are not written to the cache.
     */
    private var autoCacheIdentity: String? = null
    private var smartProfileIdentity: String? = null
    /**
     * Bumped on every network change and on stop. Work samples it first and treats any later
     * mismatch as stale: a probe returns false, a ranking is dropped and a confirmation is
     * skipped.
     */
    private val networkGeneration = AtomicLong()
    /**
     * CONFLATED keeps only the latest signal, so several network changes between two waits in
     * maintainSession cause a single wake-up.
     */
    private val networkSignal = Channel<Unit>(Channel.CONFLATED)
    private val smartAuto = SmartAutoPolicy()
    private val sessionTraffic = SessionTrafficAccumulator()
    /**
     * Generation that Gramxray.activeGeneration reports after a start; zero means no core. It is
     * the token liveRouteCurrent compares and that switchRoute receives.
     */
    private var nativeGeneration = 0L
    /**
     * Incremented by every closeCore; the status poller for an older value stops writing, and
     * sessionTraffic receives it as the counter key.
     */
    @Volatile private var coreGeneration = 0L
    /**
     * Null until the first callback. Every wait loops only on an explicit false, so the unknown
     * state counts as available.
     */
    @Volatile private var networkAvailable: Boolean? = null
    /**
     * Set when select applies a route in the running core. It is cleared by a confirmed switch, a
     * restored route or a fresh core start; while it stays set, maintainAutomaticRoute rebuilds
     * the tunnel instead of keeping the core.
     */
    private var routeNeedsRebuild = false
    private var bypassRunning = false
    private var credentialStorageAvailable = false
    /**
     * Once any start is recognised as a system VPN start, this stays true for this instance and
     * feeds vpnSystemProtection.
     */
    private var systemStartVerified = false
    /**
     * Elapsed-realtime of the last tunnel probe in AUTO maintenance. Resetting it to zero forces a
     * probe on the next round, because elapsed realtime is well past the health interval.
     */
    private var lastTunCheckAt = 0L
    /**
     * -1 never equals a generation, since the counter starts at zero and only increments, so the
     * first comparison always resets the smart policy.
     */
    private var smartNetworkGeneration = -1L
    private var warmMeasuredAt = 0L
    /**
     * Latencies reused by tryAutomaticSwitch while younger than WARM_MEASUREMENT_MAX_AGE_MS;
     * warmMeasuredAt of zero marks them as absent.
     */
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    /**
     * Network generation in which rankedAutoRoutes latencies were taken; null means none. Latency
     * is shown only while this equals the current generation.
     */
    @Volatile private var measuredNetworkGeneration: Long? = null
    /**
     * Never reset within one instance, so once set, current() stays false and all later state
     * writes are skipped.
     */
    @Volatile private var stopping = false
    @Volatile
    private var session = -1L
    /**
     * A new budget starts now: 90 s for BYPASS, CONNECTION_BUDGET_MS otherwise. Startup makes one,
     * and maintainSession makes a fresh one each round; the same object also hands out the attempt
     * count through takeAttempt.
     */
    private fun connectionBudget(): ConnectionBudget = ConnectionBudget(
        SystemClock.elapsedRealtime(),
        if (VpnRuntime.state.value.selectedTransport == VpnTransport.BYPASS) 90_000L else CONNECTION_BUDGET_MS,
    )
    /**
     * The mutex lives in the companion, so a new instance's startup waits until an older instance
     * has finished its cleanup under the same lock.
     */
    private val lifecycleLock: Mutex get() = SERVICE_LIFECYCLE

    internal fun controlNetwork(): Network? = if (::platform.isInitialized) platform.controlNetwork() else null
    /**
     * The guard most state writes and events check: false once this instance is stopping, or when
     * VpnRuntime no longer treats this session number as current.
     */
    private fun current() = !stopping && VpnRuntime.currentSession(session)

    override fun onCreate() {
        super.onCreate()
        // Credential-encrypted storage is only readable once the user has unlocked the device.
        credentialStorageAvailable = getSystemService(UserManager::class.java).isUserUnlocked
        // When storage is still locked the runtime is not initialised, and onStartCommand stops
        // the service instead of connecting.
        if (credentialStorageAvailable) {
            VpnRuntime.initialize(this)
        }
        VpnRuntime.attachService(this)
        refreshSystemProtection()
        platform = AndroidPlatform(this)
        connectionHaptics = ConnectionHaptics(this)
        // The channel must exist before foreground() posts the notification; LOW importance keeps
        // the ongoing status silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN-подключение", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * Publishes the device's always-on and lockdown flags into shared state. Each flag stays null
     * below API 29 or when the getter throws.
     */
    internal fun refreshSystemProtection() {
        val alwaysOn = if (Build.VERSION.SDK_INT >= 29) runCatching { isAlwaysOn }.getOrNull() else null
        val lockdown = if (Build.VERSION.SDK_INT >= 29) runCatching { isLockdownEnabled }.getOrNull() else null
        // The tunnel counts as up only when a TUN exists and the active network has VPN transport.
        val protection = vpnSystemProtection(
            tunDescriptor != null && usesVpnNetwork(),
            systemStartVerified,
            alwaysOn,
            lockdown,
        )
        // Only the service that owns the runtime may write these flags, so an older instance
        // cannot overwrite a newer one's state.
        VpnRuntime.withServiceOwnership(this) {
            VpnRuntime.update { it.copy(systemAlwaysOn = protection.alwaysOn, systemLockdown = protection.lockdownEnabled) }
        }
    }

    /**
     * Decides whether this start connects, restores, stops or is ignored, then hands the work to
     * one coroutine. It returns STICKY only when this instance keeps running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Computed from whether an intent exists and from its action; a positive result marks this
        // instance as system-started for the protection check.
        val systemStart = isSystemVpnStart(intent != null, intent?.action)
        if (systemStart) {
            systemStartVerified = true
        }
        refreshSystemProtection()
        // DISCONNECT is matched by its literal, which equals ACTION_DISCONNECT.
        when (intent?.action) {
            "io.prirofen.android.DISCONNECT" -> {
                // Under device always-on, a disconnect does not record a user stop. A running
                // startup is left alone and only the notification is refreshed; otherwise the
                // service just stops itself.
                if (VpnRuntime.state.value.systemAlwaysOn == true) {
                    if (startup?.isActive == true) {
                        updateNotification()
                        return START_STICKY
                    }
                    stopSelf()
                } else requestStop()
                return START_NOT_STICKY
            }
        }
        // A stopping instance never starts a new connection.
        if (stopping) return START_NOT_STICKY
        // startup?.isCompleted == false holds only for an existing unfinished job; a null startup
        // gives null and falls through.
        if (startup?.isCompleted == false) return START_STICKY
        if (!credentialStorageAvailable) {
            stopSelf()
            return START_NOT_STICKY
        }
        val restoring: VpnResumeIntent?
        if (intent?.action == "io.prirofen.android.CONNECT") {
            restoring = null
            session = intent?.getLongExtra("session_generation", -1L) ?: -1L
            if (!current()) {
                stopSelf()
                return START_NOT_STICKY
            }
        } else {
            // Besides CONNECT, only a null intent (sticky restart) and
            // VpnService.SERVICE_INTERFACE (system start) may restore; any other action stops the
            // service.
            if (intent?.action != null && intent.action != SERVICE_INTERFACE) {
                stopSelf()
                return START_NOT_STICKY
            }
            // Returns the session number to adopt and the resume intent to restore, or null when
            // there is nothing to restore.
            val restore = VpnRuntime.beginServiceRestore(systemStart, credentialStorageAvailable)
            if (restore == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            session = restore.first
            restoring = restore.second
        }
        // Captured so the finally block closes the restore that this start opened.
        val generation = session
        // Android may refuse foreground promotion; the session then fails only if it is still
        // current, while the restore is finished in every case.
        try {
            foreground(
                if (restoring == null) "Подключаемся…" else "Восстанавливаем подключение…",
            )
        } catch (error: Exception) {
            if (current()) {
                VpnRuntime.stopPersistentIntent(ResumeStop.NONE)
                VpnRuntime.fail(
                    "Android не разрешил запуск VPN-службы. Откройте приложение и повторите подключение.",
                )
            }
            VpnRuntime.finishServiceRestore(generation)
            stopSelf()
            return START_NOT_STICKY
        }
        // The lifecycle lock keeps the whole connect and maintain run exclusive against other
        // instances' runs and stop cleanups. maintainSession never returns normally, so the job
        // ends only through an exception, and the finally block always runs.
        startup = scope.launch {
            lifecycleLock.withLock {
                // Clears the previous failure reason, which terminalFailure will set again if this
                // run fails.
                VpnRuntime.startupFailure = null
                val budget = connectionBudget()
                try {
                    // prepare returns null only when VPN consent is already granted; otherwise
                    // check throws IllegalStateException, which is reported as CORE_START_FAILED.
                    check(prepare(this@PriroFenService) == null)
                    platform.start()
                    ensureActive()
                    // A restore first needs a control network. The loop polls every 200 ms, ends
                    // silently if the session becomes obsolete and fails with NO_NETWORK when the
                    // budget runs out.
                    if (restoring != null) {
                        // Wait for a control network before restoring the saved session.
                        while (controlNetwork() == null) {
                            if (!current()) throw CancellationException()
                            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.NO_NETWORK)
                            connecting(VpnConnectionPhase.WAITING_FOR_NETWORK)
                            delay(200L)
                        }
                        // Example: 30 s of budget left with a larger restore cap gives 30 s. The
                        // floor of 1 ms keeps withTimeout from receiving zero or a negative value.
                        val controlBudget = minOf(RESTORE_AUTHORITY_BUDGET_MS, budget.remaining(SystemClock.elapsedRealtime())).coerceAtLeast(1L)
                        val restored = withTimeout(controlBudget) {
                            restoreService(restoring)
                        }
                        ensureActive()
                        // A managed device that needs no renewal and is not blocked is reported as
                        // having no ready profile; any other refusal is reported as rejected
                        // authority.
                        if (!restored) {
                            val access = NativeAccess.state.value
                            throw ConnectionFailure(
                                if (access.managedDevice && !access.renewalRequired && !access.subscriptionBlocked) {
                                    DiagnosticReason.NO_READY_PROFILE
                                } else {
                                    DiagnosticReason.AUTHORITY_REJECTED
                                },
                            )
                        }
                        // Restore can still fail at completion; the reason depends on whether
                        // authority is valid at that moment.
                        if (!VpnRuntime.completeServiceRestore(generation, restoring)) {
                            throw ConnectionFailure(
                                if (VpnRuntime.authorityValid()) {
                                    DiagnosticReason.NO_READY_PROFILE
                                } else {
                                    DiagnosticReason.AUTHORITY_REJECTED
                                },
                            )
                        }
                    }
                    // Ordering: authority is checked, then the first tunnel is built with
                    // recovering false, then health maintenance runs until an exception.
                    ensureAuthority()
                    establish(false, budget)
                    maintainSession()
                } catch (error: CancellationException) {
                    // TimeoutCancellationException is a CancellationException. If the session is
                    // still current and this coroutine is still active, the cancellation came from
                    // a timeout such as the restore cap and is reported as TIME_BUDGET; a real
                    // cancel or an obsolete session is rethrown without any UI failure.
                    if (!current() || !coroutineContext.isActive) throw error
                    terminalFailure(DiagnosticReason.TIME_BUDGET)
                } catch (error: ConnectionFailure) {
                    if (current()) terminalFailure(error.reason)
                } catch (_: Exception) {
                    if (current()) {
                        terminalFailure(DiagnosticReason.CORE_START_FAILED)
                    }
                } finally {
                    // Runs for success, failure and cancellation alike. Stopping the foreground
                    // and the service only happens while this instance still owns the runtime.
                    VpnRuntime.finishServiceRestore(generation)
                    cleanup()
                    VpnRuntime.withServiceOwnership(this@PriroFenService) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * Stops the connection on user request or on revoked access. The first call wins; later calls
     * return at once because stopping is already set.
     */
    internal fun requestStop(reason: ResumeStop = ResumeStop.USER) {
        synchronized(networkLock) {
            if (stopping) return
            // The event is recorded before invalidateSession, because event() drops every kind
            // except USER_STOP once the session is no longer current, so an ACCESS_STOP would
            // otherwise be lost.
            val owned = VpnRuntime.withServiceOwnership(this) {
                VpnRuntime.stopPersistentIntent(reason)
                event(
                    if (reason == ResumeStop.ACCESS) ConnectionEventKind.ACCESS_STOP else ConnectionEventKind.USER_STOP,
                    if (reason == ResumeStop.ACCESS) DiagnosticReason.AUTHORITY_REJECTED else DiagnosticReason.CANCELLED
                )
                VpnRuntime.invalidateSession()
                VpnRuntime.update { it.copy(status = VpnStatus.DISCONNECTING) }
            }
            stopping = true
            // The bump makes any probe or measurement still running compare unequal and stop as
            // stale, while the cancels interrupt them directly.
            networkGeneration.incrementAndGet()
            startup?.cancel()
            connectivityProbe.cancel()
            autoProbe.cancel()
            if (owned) {
                updateNotification()
            }
        }
        // The async part waits for the startup job to end before taking the lifecycle lock. The
        // ownership check lets a newer instance keep running untouched.
        scope.launch {
            startup?.join()
            withOwnedServiceLifecycle(lifecycleLock, { VpnRuntime.activeService === this@PriroFenService }) {
                cleanup()
                VpnRuntime.withServiceOwnership(this@PriroFenService) {
                    VpnRuntime.update { it.copy(status = VpnStatus.DISCONNECTING) }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    /**
     * A revoked VPN is stopped with the ACCESS reason, so terminal state and diagnostics record it
     * as an access stop.
     */
    override fun onRevoke() {
        requestStop(ResumeStop.ACCESS)
        super.onRevoke()
    }

    /**
     * Marks the instance as stopping without changing session state, then cleans up and detaches
     * asynchronously.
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
                        // An ERROR status is kept so the failure message stays visible after the
                        // service is gone; any other status becomes DISCONNECTED.
                        VpnRuntime.update {
                            if (it.status == VpnStatus.ERROR) {
                                it
                            } else {
                                it.copy(status = VpnStatus.DISCONNECTED)
                            }
                        }
                    }
                }
            } finally {
                // Cancelling the scope also cancels this coroutine, so it is done last, after the
                // cleanup.
                scope.cancel()
            }
        }
        super.onDestroy()
    }

    /**
     * Stops the native core and resets per-core state. With preserveTun the TUN descriptor stays
     * open for the next attempt in the same session.
     */
    private fun closeCore(preserveTun: Boolean = false) {
        // Counters are read before Gramxray.stop while a core or bypass is running, so the final
        // bytes are added to sessionTraffic under the generation that is ending.
        if (nativeGeneration > 0L || bypassRunning) {
            runCatching {
                sessionTraffic.update(coreGeneration, Gramxray.traffic(true), Gramxray.traffic(false))
            }
        }
        // Any poller that captured the old value stops its loop and skips its pending write.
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
        if (!preserveTun) {
            runCatching { tunDescriptor?.close() }
            tunDescriptor = null
        }
    }

    private fun cleanup() {
        autoProbe.cancel()
        connectivityProbe.cancel()
        closeCore()
        if (::platform.isInitialized) {
            platform.stop()
        }
    }

    /**
     * Called for network availability changes. Obsolete sessions ignore it; otherwise, under the
     * lock, it bumps the generation, invalidates measured latency, cancels probes, shows the
     * waiting or reconnecting phase and wakes maintainSession.
     */
    internal fun networkChanged(available: Boolean) {
        synchronized(networkLock) {
            if (!current()) return
            networkGeneration.incrementAndGet()
            networkAvailable = available
            // Latencies measured on the previous network are no longer shown or reused.
            measuredNetworkGeneration = null
            VpnRuntime.withSession(session) {
                VpnRuntime.update {
                    it.copy(
                        activeLatencyMs = null
                    )
                }
            }
            // A cancelled probe sees the changed generation and reports failure rather than
            // propagating the cancellation.
            connectivityProbe.cancel()
            autoProbe.cancel()
            connecting(if (available) VpnConnectionPhase.RECONNECTING else VpnConnectionPhase.WAITING_FOR_NETWORK)
            event(
                if (available) ConnectionEventKind.NETWORK_CHANGED else ConnectionEventKind.NETWORK_LOST,
                if (!available) DiagnosticReason.NO_NETWORK else null
            )
            // trySend on a conflated channel replaces any pending signal instead of queuing it.
            networkSignal.trySend(Unit)
        }
    }

    /**
     * An obsolete session ends as a silent cancellation; invalid authority ends as a
     * ConnectionFailure that terminalFailure reports.
     */
    private fun ensureAuthority() {
        if (!current()) throw CancellationException("Obsolete VPN session")
        if (!VpnRuntime.authorityValid()) throw ConnectionFailure(DiagnosticReason.AUTHORITY_REJECTED)
    }

    /**
     * Polls every 200 ms only while the network is known to be lost; authority and the budget are
     * checked on each turn.
     */
    private suspend fun awaitNetwork(budget: ConnectionBudget) {
        while (networkAvailable == false) {
            ensureAuthority()
            if (budget.expired(SystemClock.elapsedRealtime())) {
                throw ConnectionFailure(DiagnosticReason.NO_NETWORK)
            }
            connecting(VpnConnectionPhase.WAITING_FOR_NETWORK)
            delay(200)
        }
        ensureAuthority()
    }


    // Builds the ordered connection attempts. In AUTO mode the candidates are measured (or
    // taken from the route cache) and ranked for the current network; if the network changes
    // meanwhile, the plain connection plan is returned instead.
    private suspend fun optimizedAttempts(recovering: Boolean, budget: ConnectionBudget): List<ConnectionKey> {
        // When recovering, the active key is passed as a hint; otherwise the plan is built without
        // one.
        val base = VpnRuntime.connectionPlan(if (recovering) activeProfile?.key else null)
        // The previous identity is kept only to decide whether the active route failed on the same
        // network; the fields are cleared so any early return of base leaves no stale ranking
        // behind.
        val previousCacheIdentity = autoCacheIdentity
        autoCacheIdentity = null
        rankedAutoRoutes = emptyList()
        measuredNetworkGeneration = null
        if (VpnRuntime.state.value.connectionMode != VpnConnectionMode.AUTO) return base
        val candidates = VpnRuntime.autoCandidates()
        if (candidates.isEmpty()) return base
        // Stops the running core, keeping the TUN, before candidates are measured.
        closeCore(true)
        ensureAuthority()
        awaitNetwork(budget)
        val network = controlNetwork() ?: return base
        val epoch = networkGeneration.get()
        // Identity combines the network handle with the candidate set, so a different network or a
        // changed list misses the cache.
        val cacheIdentity = autoProbe.identity(network.networkHandle, candidates)
        autoCacheIdentity = cacheIdentity
        val cache = AUTO_ROUTE_CACHE
        // On recovery against the same network and candidates, the route that was active counts as
        // failed in the cache before ranking.
        if (recovering && cacheIdentity == previousCacheIdentity) activeProfile?.key?.let { cache.failed(cacheIdentity, it) }
        val measured = cache.load(cacheIdentity, android.os.SystemClock.elapsedRealtime()) ?: run {
            // Measurement time comes from the remaining budget; below 100 ms no measurement is
            // made and ranking proceeds with empty results.
            val measurementBudget = autoMeasurementBudget(budget.remaining(android.os.SystemClock.elapsedRealtime()))
            if (measurementBudget < 100L) null else {
                // A false result means the session is obsolete, which ends the run as a
                // cancellation.
                if (!VpnRuntime.withSession(session) {
                        VpnRuntime.update { it.copy(autoSelecting = true, autoTestedRoutes = 0) }
                    }) throw CancellationException()
                try {
                    val protector = object : Protector {
                        override fun protect(socket: Long): Boolean {
                            // Only descriptors that fit an Int and are not stdio get protected.
                            if (socket !in 3..0x7fff_ffffL) return false
                            return platform.protect(socket.toInt())
                        }
                    }
                    // Lets the probe stop early once the session is obsolete, the network is lost,
                    // the generation moved or the control network handle changed.
                    val live = { current() && networkAvailable != false && epoch == networkGeneration.get() && controlNetwork()?.networkHandle == network.networkHandle }
                    val results = autoProbe.measure(candidates, protector, measurementBudget, live)
                    ensureAuthority()
                    // Results are cached only when they are non-empty and the network did not
                    // change during measurement.
                    if (epoch == networkGeneration.get() && results.isNotEmpty()) cache.store(cacheIdentity, android.os.SystemClock.elapsedRealtime(), results)
                    results
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    coroutineContext.ensureActive()
                    ensureAuthority()
                    emptyList()
                } finally {
                    // autoSelecting is cleared on every exit, but only for a session that is still
                    // current.
                    VpnRuntime.withSession(session) { VpnRuntime.update { it.copy(autoSelecting = false) } }
                }
            }
        }
        ensureAuthority()
        // The ranking is dropped when the network changed during measurement; base keeps the order
        // from connectionPlan.
        if (epoch != networkGeneration.get() || controlNetwork()?.networkHandle != network.networkHandle) {
            autoCacheIdentity = null
            return base
        }
        // Base keys that are also candidates go first, in base order, then the remaining
        // candidates. Example: base [A, X] and candidates [B, A] give priority [A] and fallbacks
        // [A, B]; X is not a candidate and is left out.
        val priority = base.mapNotNull { key -> candidates.find { it.key == key } }
        val fallbacks = (priority + candidates).distinctBy { it.key }
        rankedAutoRoutes = rankAutoRoutes(fallbacks, measured ?: emptyList(), cache.failures(cacheIdentity), System.currentTimeMillis())
        // The ranking is applied only if the generation still matches under the lock. applied is
        // also false for an obsolete session, since withSession returns false then.
        val applied = synchronized(networkLock) {
            if (epoch != networkGeneration.get()) false else {
                measuredNetworkGeneration = epoch
                VpnRuntime.withSession(session) {
                    // Counts only candidates that returned a latency; with no measurement the
                    // count is zero.
                    VpnRuntime.update { state -> state.copy(autoTestedRoutes = measured?.count { it.latencyMillis != null } ?: 0) }
                }
            }
        }
        if (!applied) {
            autoCacheIdentity = null
            return base
        }
        return autoConnectionAttempts(rankedAutoRoutes)
    }

    /**
     * Tries the ordered attempts until one is confirmed by a probe. A confirmed attempt returns;
     * otherwise the last failure reason is thrown. Rejected authority aborts at once.
     */
    private suspend fun establish(recovering: Boolean, budget: ConnectionBudget) {
        // An exhausted attempt allowance fails before anything is measured.
        if (budget.remainingAttempts == 0) throw ConnectionFailure(DiagnosticReason.HTTPS_UNCONFIRMED)
        val probeGeneration = networkGeneration.get()
        val profileIdentity = autoProbe.identity(controlNetwork()?.networkHandle ?: -1L, VpnRuntime.autoCandidates())
        // The smart policy starts over when the network generation or the candidate identity
        // differs from the last build; the handle is -1 when no control network exists.
        if (smartNetworkGeneration != probeGeneration || smartProfileIdentity != profileIdentity) smartAuto.reset()
        smartProfileIdentity = profileIdentity
        val attempts = optimizedAttempts(recovering, budget)
        if (attempts.isEmpty()) throw ConnectionFailure(DiagnosticReason.NO_READY_PROFILE)
        if (recovering) event(ConnectionEventKind.RECOVERY_STARTED)
        // Also thrown if every key is skipped or the allowance runs out before an attempt fails.
        var lastReason: DiagnosticReason = DiagnosticReason.HTTPS_UNCONFIRMED
        for ((index, key) in attempts.withIndex()) {
            ensureAuthority()
            awaitNetwork(budget)
            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
            // A key with no profile is skipped without using an attempt; takeAttempt is consulted
            // only after that.
            val profile = VpnRuntime.connectionProfile(key) ?: continue
            if (!budget.takeAttempt()) break
            // Latency from the ranking is used only when it was measured in the current network
            // generation.
            val measuredRoute = rankedAutoRoutes.firstOrNull { it.key == key }?.takeIf {
                measuredNetworkGeneration == networkGeneration.get()
            }
            // A recovery hides latency until the new route is confirmed; a first connect shows the
            // measured value right away.
            if (!VpnRuntime.withSession(session) {
                    VpnRuntime.update {
                        if (recovering) {
                            it.copy(
                                activeLatencyMs = null,
                                attemptNumber = index + 1,
                                attemptLimit = attempts.size,
                                errorMessage = null,
                            )
                        } else {
                            it.copy(
                                attemptNumber = index + 1,
                                attemptLimit = attempts.size,
                                activeLatencyMs = measuredRoute?.latencyMillis,
                                errorMessage = null,
                            )
                        }
                    }
                }
            ) throw CancellationException()
            event(ConnectionEventKind.ATTEMPT_STARTED)
            try {
                // BYPASS gets 85 s per attempt, other transports CONNECTION_ATTEMPT_MS, and both
                // are capped by the remaining budget. On timeout the core is closed with the TUN
                // kept, and the next key is tried.
                val timeout = if (key.transport == VpnTransport.BYPASS) 85_000L else CONNECTION_ATTEMPT_MS
                withTimeout(minOf(timeout, budget.remaining(SystemClock.elapsedRealtime()))) {
                    closeCore(preserveTun = true)
                    ensureAuthority()
                    val current = VpnRuntime.state.value
                    // In AUTO mode the plan holds the chosen profile first, followed by all
                    // candidates; outside AUTO, or when the plan has no config, the config comes
                    // from the repository for this transport.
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
                    // The profile may have been replaced while the config was built; the attempt
                    // then fails and the next key is tried.
                    if (!VpnRuntime.profileIsCurrent(profile)) {
                        throw ConnectionFailure(DiagnosticReason.NO_READY_PROFILE)
                    }
                    // Opens a TUN only when none was kept from an earlier attempt in this session.
                    val tun = tunDescriptor?.fd ?: platform.openTun(key.transport == VpnTransport.BYPASS)
                    val socketProtector = SocketProtector(this@PriroFenService)
                    if (key.transport == VpnTransport.BYPASS) {
                        // Bypass also receives the physical network's DNS. Its connected flag is
                        // polled every 250 ms, bounded only by the attempt timeout.
                        Gramxray.startBypass(config, tun.toLong(), socketProtector, platform.physicalDns())
                        bypassRunning = true
                        while (!Gramxray.bypassConnected()) { ensureAuthority(); delay(250) }
                    } else {
                        Gramxray.start(config, tun.toLong(), socketProtector)
                    }
                    nativeGeneration = Gramxray.activeGeneration()
                    autoRuntime = plan
                    // The freshly started core already runs the current route, so no rebuild is pending.
                    this@PriroFenService.routeNeedsRebuild = false
                    currentCoroutineContext().ensureActive()
                    ensureAuthority()
                    // The poller captures the current coreGeneration, so the next closeCore stops
                    // it.
                    startStatusPolling()
                    // Wait until the established TUN is in use as the VPN network.
                    while (tunDescriptor != null && !usesVpnNetwork()) { ensureAuthority(); delay(50) }
                    awaitNetwork(budget)
                    // Each probe samples the generation first. A failed probe on an unchanged
                    // network ends non-bypass attempts at once, while bypass retries every second
                    // until the budget expires; after a network change the probe simply runs
                    // again.
                    var probedGeneration = networkGeneration.get()
                    var probeConfirmed = probe(probedGeneration)
                    while (true) {
                        if (probeConfirmed) {
                            currentCoroutineContext().ensureActive()
                            ensureAuthority()
                            synchronized(networkLock) {
                                // A network change during the probe leaves only the synchronized
                                // block, so the loop waits for the network and probes again
                                // instead of confirming.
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
                                // Leaves the timeout block as a success; the code after it records
                                // the confirmed route.
                                return@withTimeout
                            }
                        } else if (probedGeneration == networkGeneration.get()) {
                            if (
                                key.transport != VpnTransport.BYPASS ||
                                    budget.expired(SystemClock.elapsedRealtime())
                            ) {
                                throw ConnectionFailure(DiagnosticReason.HTTPS_UNCONFIRMED)
                            }
                            delay(1_000)
                        }
                        awaitNetwork(budget)
                        probedGeneration = networkGeneration.get()
                        probeConfirmed = probe(probedGeneration)
                    }
                }
                // Record the confirmed route in the smart policy for the current network.
                if (smartNetworkGeneration != networkGeneration.get()) smartAuto.reset()
                // Latency is passed to the policy only when it was measured in the current
                // generation.
                smartNetworkGeneration = networkGeneration.get()
                smartAuto.routeConfirmed(
                    measuredRoute?.latencyMillis?.takeIf {
                        measuredNetworkGeneration == networkGeneration.get()
                    },
                    SystemClock.elapsedRealtime(),
                    switched = recovering,
                )
                lastTunCheckAt = SystemClock.elapsedRealtime()
                // After a fresh ranking on this network, its latencies seed the warm measurements
                // with one sample each, so an early switch can use them.
                measuredNetworkGeneration.takeIf { it == networkGeneration.get() }?.let {
                    warmMeasurements =
                        rankedAutoRoutes.map {
                            AutoRouteMeasurement(it.key, it.latencyMillis, 1)
                        }
                    warmMeasuredAt = SystemClock.elapsedRealtime()
                }
                return
            } catch (failure: ConnectionFailure) {
                // Rejected authority ends all attempts; any other failure moves on to the next
                // key.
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
            // A failed key is marked in the route cache when a ranking is active, and the core is
            // closed with the TUN kept for the next key.
            autoCacheIdentity?.let { AUTO_ROUTE_CACHE.failed(it, key) }
            event(ConnectionEventKind.ATTEMPT_FAILED, lastReason)
            closeCore(preserveTun = true)
        }
        throw ConnectionFailure(lastReason)
    }

    /**
     * Returns true only when the connectivity check passes through an active VPN TUN and the
     * network generation and availability stayed unchanged. Rejected authority propagates as a
     * ConnectionFailure; other errors and missing TUN or VPN network give false.
     */
    suspend fun probe(generation: Long): Boolean = try {
        // Checked both before and after the check, because the TUN or the VPN network may
        // disappear while it runs.
        if (tunDescriptor == null || !usesVpnNetwork()) error("Check failed.")
        connectivityProbe.check(shouldContinue = {
            current() && networkAvailable != false && generation == networkGeneration.get()
        })
        coroutineContext.ensureActive()
        ensureAuthority()
        if (tunDescriptor == null || !usesVpnNetwork()) error("Check failed.")
        generation == networkGeneration.get() && networkAvailable != false
    } catch (cancelled: CancellationException) {
        coroutineContext.ensureActive()
        ensureAuthority()
        // A cancellation caused by a network change counts as a failed probe.
        if (generation != networkGeneration.get()) false
        else throw cancelled
    } catch (failure: ConnectionFailure) {
        // Rethrown before the general catch so that rejected authority is not turned into a plain
        // false.
        throw failure
    } catch (e: Exception) {
        coroutineContext.ensureActive()
        ensureAuthority()
        false
    }

    private fun buildEstablishingState(
        recovering: Boolean,
        connectionKey: ConnectionKey,
        profile: RuntimeConnectionProfile,
        route: RankedAutoRoute?,
        attemptIndex: Int,
        routes: List<RankedAutoRoute>,
        state: VpnState,
    ): VpnState = state.copy(
        status = VpnStatus.CONNECTING,
        errorMessage = null,
        connectionPhase = if (recovering) VpnConnectionPhase.RETRYING else VpnConnectionPhase.STARTING,
        activeServerId = if (state.startedAtElapsedRealtime == null) connectionKey.serverId else state.activeServerId,
        activeTransport = if (state.startedAtElapsedRealtime == null) connectionKey.transport else state.activeTransport,
        serverName = if (state.startedAtElapsedRealtime == null) profile.name else state.serverName,
        // Latency is kept only when it was measured on the current network.
        activeLatencyMs = route?.latencyMillis?.takeIf {
            measuredNetworkGeneration == networkGeneration.get()
        },
        activeLoadPercent = freshAutoLoad(profile, System.currentTimeMillis()),
        attemptNumber = attemptIndex + 1,
        attemptLimit = routes.size,
    )

    /**
     * False when there is no active network or it lacks VPN transport.
     */
    private fun usesVpnNetwork(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
    /**
     * Loops forever, with one health round per wake-up. AUTO mode delegates to
     * maintainAutomaticRoute; other modes probe and, after the policy gives up, rebuild through
     * establish. Only exceptions leave the loop.
     */
    private suspend fun maintainSession() {
        val policy = SessionHealthPolicy()
        while (true) {
            ensureAuthority()
            val interval = if (VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO) {
                SMART_HEALTH_INTERVAL_MS
            } else {
                SESSION_HEALTH_INTERVAL_MS
            }
            // Wakes on a network signal or after the interval, whichever comes first, and never
            // later than authority's remaining time so expiry is noticed promptly; the floor of 1
            // ms avoids a zero timeout.
            withTimeoutOrNull(
                minOf(interval, VpnRuntime.authorityRemainingMillis()).coerceAtLeast(1),
            ) { networkSignal.receive() }
            ensureAuthority()
            // Each round gets its own budget, so a recovery is not charged for time already spent
            // connected.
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
                    if (bypassRunning) BYPASS_UNREACHABLE_PROBE_TIMEOUT_MS else DEFAULT_UNREACHABLE_PROBE_TIMEOUT_MS,
                    budget.remaining(SystemClock.elapsedRealtime()),
                ).coerceAtLeast(1)
                // A probe that hits the timeout gives null and counts as a failure.
                val proofCurrent = withTimeoutOrNull(probeTimeout) { probe(generation) } == true
                ensureAuthority()
                // A network change during the probe restarts the check without counting it against
                // the policy.
                if (generation != networkGeneration.get()) continue
                if (proofCurrent) {
                    policy.confirmed()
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
                    delay(minOf(SESSION_HEALTH_CONFIRMATION_DELAY_MS, budget.remaining(SystemClock.elapsedRealtime())))
                    continue
                }
                if (budget.expired(SystemClock.elapsedRealtime())) {
                    throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
                }
                // A successful rebuild resets the policy's failure count before the next wait.
                establish(recovering = true, budget = budget)
                policy.confirmed()
                break
            }
        }
    }

    /**
     * Records the profile as active and publishes its identity, latency and load; callers run it
     * inside withSession.
     */
    private fun publishActiveRoute(profile: RuntimeConnectionProfile, latency: Long?) {
        activeProfile = profile
        VpnRuntime.update {
            it.copy(
                profileName = profile.name,
                activeServerId = profile.key.serverId,
                activeTransport = profile.key.transport,
                activeLatencyMs = latency,
                activeLoadPercent = freshAutoLoad(profile, System.currentTimeMillis()),
            )
        }
    }

    /**
     * True only while every token captured at the start of an AUTO step still holds; any change to
     * session, authority, network, core, plan, profile or mode makes that step stale.
     */
    private fun liveRouteCurrent(
        plan: AutoRuntimePlan,
        token: Long,
        networkToken: Long,
    ): Boolean {
        val active = activeProfile
        return current() &&
            VpnRuntime.authorityValid() &&
            networkAvailable != false &&
            networkToken == networkGeneration.get() &&
            token == nativeGeneration &&
            autoRuntime == plan &&
            active != null &&
            VpnRuntime.profileIsCurrent(active) &&
            VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO
    }

    /**
     * Measures the given profiles through the running core, limited to the smaller of the limit
     * and the remaining budget. Below 100 ms it returns nothing, and errors give an empty list
     * instead of failing the route.
     */
    private suspend fun liveMeasurements(
        plan: AutoRuntimePlan,
        profiles: List<RuntimeConnectionProfile>,
        token: Long,
        networkToken: Long,
        budget: ConnectionBudget,
        limit: Long = AUTO_MEASUREMENT_BUDGET_MS,
    ): List<AutoRouteMeasurement> {
        val timeout = minOf(
            limit,
            budget.remaining(SystemClock.elapsedRealtime()),
        )
        if (timeout < 100L) return emptyList()
        return try {
            autoProbe.measureActive(
                plan,
                profiles,
                token,
                timeout,
            ) { liveRouteCurrent(plan, token, networkToken) }
        } catch (error: CancellationException) {
            currentCoroutineContext().ensureActive()
            ensureAuthority()
            // A cancellation while the route is still current is genuine; otherwise
            // the measurement was cut short by a route or network change.
            if (liveRouteCurrent(plan, token, networkToken)) throw error else emptyList()
        } catch (_: Exception) {
            currentCoroutineContext().ensureActive()
            ensureAuthority()
            emptyList()
        }
    }

    // Keeps the automatic route healthy: probes the tunnel, lets the smart policy switch routes
    // and refreshes the warm measurements of the matching candidates.
    private suspend fun maintainAutomaticRoute(budget: ConnectionBudget) {
        while (true) {
            awaitNetwork(budget)
            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.TIME_BUDGET)
            val networkToken = networkGeneration.get()
            // On a new network, the smart policy and warm measurements from the old one are
            // discarded and the next probe is forced.
            if (smartNetworkGeneration != networkToken) {
                smartAuto.reset(); warmMeasurements = emptyList(); warmMeasuredAt = 0L
                smartNetworkGeneration = networkToken; lastTunCheckAt = 0L
            }
            val plan = autoRuntime
            val active = activeProfile
            // Without a plan or an active profile, with a pending rebuild or with an outdated
            // profile, the route cannot be judged in place and the tunnel is rebuilt.
            if (plan == null || active == null || routeNeedsRebuild || !VpnRuntime.profileIsCurrent(active)) {
                establish(true, budget)
                return
            }
            val token = nativeGeneration
            val now = SystemClock.elapsedRealtime()
            // The active route gets a short 2 s measurement of its own; a null latency counts as
            // unmeasured.
            val activeMeasurements = liveMeasurements(plan, listOf(active), token, networkToken, budget, 2_000L)
            val activeMeasurement = activeMeasurements.firstOrNull()
            // Any change during the measurement restarts the round with fresh tokens.
            if (!liveRouteCurrent(plan, token, networkToken)) continue
            val activeLatency = activeMeasurement?.latencyMillis
            val unmeasured = activeLatency == null
            // A probe runs when latency is missing, when the last probe is older than the session
            // interval, or when the state is not CONNECTED.
            val shouldProbe = activeLatency == null ||
                now - lastTunCheckAt >= SESSION_HEALTH_INTERVAL_MS ||
                VpnRuntime.state.value.status != VpnStatus.CONNECTED
            val healthy = if (shouldProbe) {
                val timeout = minOf(if (bypassRunning) BYPASS_UNREACHABLE_PROBE_TIMEOUT_MS else DEFAULT_UNREACHABLE_PROBE_TIMEOUT_MS, budget.remaining(SystemClock.elapsedRealtime())).coerceAtLeast(1L)
                // The left side is evaluated first, so lastTunCheckAt records the time after the
                // probe has returned.
                withTimeoutOrNull(timeout) { probe(networkToken) } == true.also { lastTunCheckAt = SystemClock.elapsedRealtime() }
            } else true
            if (!liveRouteCurrent(plan, token, networkToken)) continue
            // An unhealthy route reports a failure to the policy; a healthy route without latency
            // only marks health and gives no trigger; a healthy measured route lets the policy
            // judge its latency.
            val trigger = if (!healthy) {
                smartAuto.observeFailure(SystemClock.elapsedRealtime(), unmeasured)
            } else if (activeLatency == null) {
                smartAuto.healthyWithoutLatency(SystemClock.elapsedRealtime())
                null
            } else {
                smartAuto.observe(activeLatency, SystemClock.elapsedRealtime())
            }
            // A failure the policy does not yet act on is shown as verifying, and after a short
            // delay the round is repeated.
            if (!healthy && trigger == null) {
                event(ConnectionEventKind.HEALTH_CHECK_FAILED, DiagnosticReason.HTTPS_UNCONFIRMED)
                connecting(VpnConnectionPhase.VERIFYING)
                delay(minOf(SESSION_HEALTH_CONFIRMATION_DELAY_MS, budget.remaining(SystemClock.elapsedRealtime())))
                continue
            }
            trigger?.let {
                val switched = tryAutomaticSwitch(plan, active, token, networkToken, it, budget)
                if (!liveRouteCurrent(plan, token, networkToken)) continue
                if (switched) return
                // If no switch succeeded, an unreachable route or a still-applied candidate is
                // replaced by a full rebuild.
                if (it == SmartAutoTrigger.UNREACHABLE || routeNeedsRebuild) {
                    establish(true, budget); return
                }
            }
            if (healthy) {
                synchronized(networkLock) {
                    if (liveRouteCurrent(plan, token, networkToken)) confirmed()
                }
            }
            // Warm measurements of the matching candidates are refreshed at most once per
            // SMART_WARM_INTERVAL_MS (five minutes), and kept only if the route stayed current.
            if (SystemClock.elapsedRealtime() - warmMeasuredAt >= SMART_WARM_INTERVAL_MS) {
                val warm = liveMeasurements(plan, plan.matching(VpnRuntime.autoCandidates()), token, networkToken, budget)
                if (liveRouteCurrent(plan, token, networkToken)) {
                    warmMeasurements = warm
                    warmMeasuredAt = SystemClock.elapsedRealtime()
                }
            }
            return
        }
    }

    // Measures the automatic candidates, ranks them and tries them in order within the budget.
    private suspend fun tryAutomaticSwitch(
        plan: AutoRuntimePlan,
        previous: RuntimeConnectionProfile,
        token: Long,
        networkToken: Long,
        trigger: SmartAutoTrigger,
        budget: ConnectionBudget,
    ): Boolean {
        val probeNow = SystemClock.elapsedRealtime()
        // Only a verified unreachable route is quarantined before the candidates are picked.
        if (trigger == SmartAutoTrigger.UNREACHABLE) {
            smartAuto.quarantine(previous.key, probeNow)
            event(ConnectionEventKind.RECOVERY_STARTED)
        }
        // The previous route is always kept, so its current latency can be measured; other
        // quarantined candidates are dropped.
        val allowedCandidates = plan.matching(VpnRuntime.autoCandidates()).filter {
            it.key == previous.key || !smartAuto.isQuarantined(it.key, probeNow)
        }
        // Warm data is used only when its age is in [0, WARM_MEASUREMENT_MAX_AGE_MS); with
        // warmMeasuredAt at zero the age equals elapsed realtime and almost always exceeds that
        // window.
        val warmAge = probeNow - warmMeasuredAt
        val warm = warmMeasurements
            .takeIf { warmAge in 0 until WARM_MEASUREMENT_MAX_AGE_MS } ?: emptyList()
        // With an unreachable route and warm data, only the keys autoConnectionAttempts would pick
        // from the warm ranking are measured first, instead of every candidate.
        val needsProbeBeforeConnect = trigger == SmartAutoTrigger.UNREACHABLE && warm.isNotEmpty()
        val liveMeasurementsBeforeSwitch = if (needsProbeBeforeConnect) {
            val probed = autoConnectionAttempts(
                rankedSwitchTargets(allowedCandidates, previous, warm),
            )
            liveMeasurements(
                plan = plan,
                profiles = allowedCandidates.filter { it.key in probed },
                token = token,
                networkToken = networkToken,
                budget = budget,
            )
        } else {
            emptyList()
        }
        // All candidates are measured when the early probe produced no latency.
        val freshMeasurements = if (liveMeasurementsBeforeSwitch.any { it.latencyMillis != null }) {
            liveMeasurementsBeforeSwitch
        } else {
            liveMeasurements(plan, allowedCandidates, token, networkToken, budget)
        }
        if (!liveRouteCurrent(plan, token, networkToken)) return false

        val currentLatency = freshMeasurements.firstOrNull { it.key == previous.key }?.latencyMillis
        // Without an unreachable route, a candidate must be clearly better to be tried.
        val ranked = rankedSwitchTargets(allowedCandidates, previous, freshMeasurements)
            .filter { candidate ->
                trigger == SmartAutoTrigger.UNREACHABLE || shouldSwitchForDegradation(
                    currentLatencyMs = currentLatency,
                    candidateLatencyMs = candidate.latencyMillis,
                    candidateSamples = freshMeasurements.firstOrNull {
                        it.key == candidate.key
                    }?.samples ?: 0,
                )
            }
        // Limits the ranked list to the keys autoConnectionAttempts would try.
        val probeLimit = autoConnectionAttempts(ranked)
        // Each candidate uses one attempt from the budget. A stale route or an exhausted allowance
        // returns false at once, while an expired budget ends the loop.
        for (candidateKey in probeLimit) {
            if (budget.expired(SystemClock.elapsedRealtime())) break
            val candidate = allowedCandidates.firstOrNull { it.key == candidateKey } ?: continue
            if (!switchStillValid(plan, token, networkToken, previous, candidate)) return false
            if (!budget.takeAttempt()) return false
            connecting(VpnConnectionPhase.SWITCHING)
            // select applies the route in the running core, validate probes through it, and
            // isCurrent lets the helper abandon a switch that has gone stale.
            when (
                switchAutoRoute(
                    current = previous.key,
                    candidate = candidateKey,
                    isCurrent = {
                        switchStillValid(plan, token, networkToken, previous, candidate)
                    },
                    select = { key ->
                        synchronized(networkLock) {
                            if (!switchStillValid(
                                    plan,
                                    token,
                                    networkToken,
                                    previous,
                                    candidate,
                                )
                            ) {
                                false
                            } else {
                                // requireNotNull throws if the plan has no tag for the key. The
                                // core generation token is passed along with the tag.
                                Gramxray.switchRoute(
                                    requireNotNull(plan.tag(key)),
                                    token,
                                )
                                // Stays set until the switch is confirmed or restored, so an
                                // interrupted switch forces a rebuild in maintainAutomaticRoute.
                                routeNeedsRebuild = true
                                true
                            }
                        }
                    },
                    validate = {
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
                            probeNetwork(networkToken)
                        } == true
                    },
                )
            ) {
                // The new route is published only if the tokens and both profiles are still
                // current; autoRouteSwitched clears the rebuild flag.
                SmartAutoSwitchOutcome.SWITCHED -> return synchronized(networkLock) {
                    if (!switchStillValid(plan, token, networkToken, previous, candidate)) return@synchronized false
                    if (!VpnRuntime.withSession(session) {
                            autoRouteSwitched(freshMeasurements, candidate, candidateKey)
                        }
                    ) {
                        return@synchronized false
                    }
                    true
                }
                SmartAutoSwitchOutcome.RESTORED -> {
                    // The candidate is quarantined and the current route is marked healthy again.
                    smartAuto.quarantine(candidateKey, SystemClock.elapsedRealtime())
                    return synchronized(networkLock) {
                        if (!switchStillValid(plan, token, networkToken, previous, candidate)) return@synchronized false
                        // This clears the rebuild flag that select set when it applied
                        // the route.
                        routeNeedsRebuild = false
                        smartAuto.healthyWithoutLatency(SystemClock.elapsedRealtime())
                        lastTunCheckAt = SystemClock.elapsedRealtime()
                        confirmed()
                        true
                    }
                }
                // The failed candidate is quarantined and the next ranked one is tried.
                SmartAutoSwitchOutcome.FAILED -> {
                    smartAuto.quarantine(candidateKey, SystemClock.elapsedRealtime())
                    continue
                }
                // An obsolete switch stops the loop without trying the remaining candidates.
                SmartAutoSwitchOutcome.OBSOLETE -> return false
            }
        }
        // Reached when no candidate passed the filters or all attempts failed.
        return false
    }

    // Ranked switch targets other than the bound route, keeping only measured ones.
    private fun rankedSwitchTargets(
        candidates: List<RuntimeConnectionProfile>,
        boundProfile: RuntimeConnectionProfile,
        measurements: List<AutoRouteMeasurement>,
    ): List<RankedAutoRoute> = rankAutoRoutes(
        candidates,
        measurements,
        autoCacheIdentity?.let { AUTO_ROUTE_CACHE.failures(it) } ?: emptyMap(),
        System.currentTimeMillis(),
    ).filter { it.key != boundProfile.key && it.latencyMillis != null }

    /**
     * A switch stays valid while the route tokens hold and both the bound profile and the target
     * are still current in the runtime.
     */
    private fun switchStillValid(
        plan: AutoRuntimePlan,
        token: Long,
        networkGeneration: Long,
        boundProfile: RuntimeConnectionProfile,
        target: RuntimeConnectionProfile,
    ): Boolean = liveRouteCurrent(plan, token, networkGeneration) &&
        VpnRuntime.profileIsCurrent(boundProfile) &&
        VpnRuntime.profileIsCurrent(target)

    /**
     * Applies a confirmed switch: publishes the route, updates the smart policy with switched set,
     * marks the key confirmed in the cache, clears the rebuild flag and resets the probe timer
     * before confirming.
     */
    private fun autoRouteSwitched(
        measurements: List<AutoRouteMeasurement>,
        profile: RuntimeConnectionProfile,
        key: ConnectionKey,
    ) {
        val latency = measurements.firstOrNull { it.key == key }?.latencyMillis
        publishActiveRoute(profile, latency)
        VpnRuntime.confirmedProfile(profile)
        smartAuto.routeConfirmed(latency, SystemClock.elapsedRealtime(), true)
        autoCacheIdentity?.let { AUTO_ROUTE_CACHE.confirmed(it, key) }
        routeNeedsRebuild = false
        lastTunCheckAt = SystemClock.elapsedRealtime()
        confirmed()
    }

    /**
     * Polls the core's byte counters every STATUS_INTERVAL_MS (1 s) into the session state, with
     * load refreshed only while CONNECTED.
     */
    private fun startStatusPolling() {
        val generation = coreGeneration
        statusJob = scope.launch {
            while (current() && generation == coreGeneration) {
                val sent = Gramxray.traffic(false)
                val received = Gramxray.traffic(true)
                VpnRuntime.withSession(session) {
                    // Checked again after the counters are read, because closeCore may have moved
                    // the generation in between and already stored the final counts.
                    if (generation == coreGeneration) {
                        VpnRuntime.update { state ->
                            sessionTraffic.update(generation, received, sent)
                            val activeLoadPercent = if (state.status == VpnStatus.CONNECTED) {
                                activeProfile?.let { freshAutoLoad(it, System.currentTimeMillis()) }
                            } else state.activeLoadPercent
                            state.copy(
                                uploadBytes = sessionTraffic.sentBytes,
                                downloadBytes = sessionTraffic.receivedBytes,
                                activeLoadPercent = activeLoadPercent,
                            )
                        }
                    }
                }
                delay(STATUS_INTERVAL_MS)
            }
        }
    }

    /**
     * Marks the session connected; an obsolete session throws a cancellation. The confirmation
     * event is recorded only on the transition into CONNECTED.
     */
    private fun confirmed() {
        ensureAuthority()
        val newlyConnected = VpnRuntime.state.value.status != VpnStatus.CONNECTED
        if (!VpnRuntime.withSession(session) { VpnRuntime.update { state -> state.copy(status = VpnStatus.CONNECTED, errorMessage = null, connectionPhase = VpnConnectionPhase.STARTING) } }) throw CancellationException()
        if (newlyConnected) event(ConnectionEventKind.TUNNEL_CONFIRMED)
        // Refreshed here because the tunnel now counts toward system protection.
        refreshSystemProtection()
        updateNotification()
    }

    /**
     * Reports the end of a run for a session that is still current: records the event, stops the
     * persistent intent (with the ACCESS reason when authority was rejected), stores the reason
     * name and sets the user-facing error message.
     */
    private fun terminalFailure(reason: DiagnosticReason) {
        VpnRuntime.withSession(session) {
            event(
                if (reason == DiagnosticReason.AUTHORITY_REJECTED) ConnectionEventKind.ACCESS_STOP
                else ConnectionEventKind.RECOVERY_EXHAUSTED,
                reason,
            )
            VpnRuntime.stopPersistentIntent(
                if (reason == DiagnosticReason.AUTHORITY_REJECTED) ResumeStop.ACCESS else ResumeStop.NONE,
            )
            VpnRuntime.startupFailure = reason.name
            VpnRuntime.fail(
                when (reason) {
                    DiagnosticReason.AUTHORITY_REJECTED ->
                        "Подтвердите доступ или продлите подписку, затем подключитесь снова."
                    DiagnosticReason.NO_NETWORK ->
                        "Нет доступной сети. Включите интернет и нажмите «Подключить»."
                    DiagnosticReason.NO_READY_PROFILE ->
                        "Нет готового сервера. Обновите доступ и повторите подключение."
                    else ->
                        "Не удалось подтвердить связь через VPN. Попробуйте другой сервер или подключитесь позже."
                },
            )
        }
    }

    /**
     * Has no effect for an obsolete session. The notification refresh runs even when withSession
     * declines the update.
     */
    private fun connecting(phase: VpnConnectionPhase) {
        if (!current()) return
        VpnRuntime.withSession(session) {
            VpnRuntime.update { state ->
                state.copy(status = VpnStatus.CONNECTING, errorMessage = null, connectionPhase = phase)
            }
        }
        updateNotification()
    }

    private fun event(kind: ConnectionEventKind, reason: DiagnosticReason? = null) {
        // USER_STOP is recorded even for an obsolete session; every other kind requires a current
        // one.
        if (kind != ConnectionEventKind.USER_STOP && !current()) return
        val state = VpnRuntime.state.value
        DiagnosticEvents.record(
            ConnectionDiagnosticEvent(
                kind = kind,
                mode = DiagnosticMode.valueOf(state.connectionMode.name),
                transport = state.activeTransport?.let { DiagnosticTransport.valueOf(it.name) },
                phase = if (state.connectionPhase in setOf(VpnConnectionPhase.VERIFYING, VpnConnectionPhase.SWITCHING)) {
                    DiagnosticPhase.RECONNECTING
                } else DiagnosticPhase.valueOf(state.connectionPhase.name),
                attempt = state.attemptNumber.coerceAtLeast(1),
                reason = reason,
            ),
        )
    }

    private fun updateNotification() {
        // Notification failures are swallowed so that status updates never break the connection
        // flow.
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(VpnRuntime.state.value.connectionStatusText()))
        }
    }

    /**
     * Builds the ongoing notification, which opens the app on tap. Its action is a disconnect, or
     * the system VPN settings when the device keeps the VPN always-on, matching how onStartCommand
     * treats DISCONNECT in that mode.
     */
    private fun notification(message: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openApp = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val managedByDevice = VpnRuntime.state.value.systemAlwaysOn == true
        val action = if (managedByDevice) {
            // Request codes 0, 1 and 2 keep the three PendingIntents distinct, so one does not
            // replace another.
            PendingIntent.getActivity(
                this,
                2,
                Intent(Settings.ACTION_VPN_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            PendingIntent.getService(
                this,
                1,
                Intent(this, PriroFenService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("Gram VPN")
            .setContentText(message)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (managedByDevice) "Настройки VPN" else "Отключить",
                    action,
                ).build(),
            ).build()
    }

    private fun foreground(message: String) {
        val notification = notification(message)
        // API 34 and later require an explicit foreground service type, here SYSTEM_EXEMPTED.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Carries the reason that terminalFailure reports; being a plain Exception keeps it apart from
     * the cancellation paths.
     */
    private class ConnectionFailure(
        val reason: DiagnosticReason
    ) : Exception()

    companion object {
        const val ACTION_CONNECT = "io.prirofen.android.CONNECT"
        const val ACTION_DISCONNECT = "io.prirofen.android.DISCONNECT"
        private const val CHANNEL_ID = "gram-vpn"
        /**
         * Same key that onStartCommand reads by literal.
         */
        const val EXTRA_SESSION = "session_generation"
        private const val NOTIFICATION_ID = 101
        private const val STATUS_INTERVAL_MS = 1_000L
        private const val SMART_HEALTH_INTERVAL_MS = 10_000L
        /**
         * Five minutes between warm refreshes, the same span as the warm age limit below.
         */
        private const val SMART_WARM_INTERVAL_MS = 300_000L
        private const val DEFAULT_UNREACHABLE_PROBE_TIMEOUT_MS = 10_000L
        private const val BYPASS_UNREACHABLE_PROBE_TIMEOUT_MS = 35_000L
        private const val WARM_MEASUREMENT_MAX_AGE_MS = 5 * 60_000L

        /**
         * Shared by all service instances in the process, so an old instance's cleanup and a new
         * instance's startup never overlap.
         */
        private val SERVICE_LIFECYCLE = Mutex()
        /**
         * Kept in the companion so route measurements and outcomes outlive a single service
         * instance and are reused across reconnects.
         */
        private val AUTO_ROUTE_CACHE = AutoRouteCache()
    }
}
