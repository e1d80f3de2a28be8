package io.prirofen.android.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.UserManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

class PriroFenService : VpnService() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var platform: AndroidPlatform
    private var connectionHaptics: ConnectionHaptics? = null
    private var startup: Job? = null
    private var statusJob: Job? = null
    @Volatile internal var tunDescriptor: ParcelFileDescriptor? = null
    private var activeProfile: RuntimeConnectionProfile? = null
    private var autoRuntime: AutoRuntimePlan? = null
    private var rankedAutoRoutes: List<RankedAutoRoute> = emptyList()
    private val connectivityProbe = VpnConnectivityProbe()
    private val autoProbe = AutoConnectionProbe()
    private val networkLock = Any()
    private var autoCacheIdentity: String? = null
    private var smartProfileIdentity: String? = null
    private val networkGeneration = AtomicLong()
    /**
     * CONFLATED keeps at most one pending signal, so a burst of network changes wakes the receiver
     * once, and senders never suspend.
     */
    private val networkSignal = Channel<Unit>(Channel.CONFLATED)
    private val smartAuto = SmartAutoPolicy()
    private val sessionTraffic = SessionTrafficAccumulator()
    private var nativeGeneration = 0L
    @Volatile private var coreGeneration = 0L
    @Volatile private var networkAvailable: Boolean? = null
    private var routeNeedsRebuild = false
    private var bypassRunning = false
    private var credentialStorageAvailable = false
    private var systemStartVerified = false
    private var lastTunCheckAt = 0L
    private var smartNetworkGeneration = -1L
    private var warmMeasuredAt = 0L
    private var warmMeasurements: List<AutoRouteMeasurement> = emptyList()
    @Volatile private var measuredNetworkGeneration: Long? = null
    @Volatile private var stopping = false
    @Volatile private var session = -1L
    /**
     * Each call starts a fresh budget from elapsedRealtime, which is monotonic and keeps counting
     * during deep sleep. BYPASS gets 90 s and every other transport gets 60 s.
     */
    private fun connectionBudget(): ConnectionBudget = ConnectionBudget(
        SystemClock.elapsedRealtime(),
        if (VpnRuntime.state.value.selectedTransport == VpnTransport.BYPASS) 90_000L else 60_000L,
    )
    /**
     * The mutex lives in the companion object, so it is shared by every instance of this service
     * in the process, and a new instance's lifecycle steps wait for an old instance's steps to
     * finish.
     */
    private val lifecycleLock: Mutex get() = SERVICE_LIFECYCLE

    internal fun controlNetwork(): Network? = if (::platform.isInitialized) platform.controlNetwork() else null
    private fun current() = !stopping && VpnRuntime.currentSession(session)

    override fun onCreate() {
        super.onCreate()
        // Credential-encrypted storage is only readable once the user has unlocked the device.
        credentialStorageAvailable = getSystemService(UserManager::class.java).isUserUnlocked
        if (credentialStorageAvailable) {
            VpnRuntime.initialize(this)
        }
        VpnRuntime.attachService(this)
        refreshSystemProtection()
        platform = AndroidPlatform(this)
        connectionHaptics = ConnectionHaptics(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN-подключение", NotificationManager.IMPORTANCE_LOW),
        )
    }

    internal fun refreshSystemProtection() {
        // isAlwaysOn and isLockdownEnabled exist only from API 29. Below that, or if the call
        // throws, the value is null, meaning unknown rather than false.
        val alwaysOn = if (Build.VERSION.SDK_INT >= 29) runCatching { isAlwaysOn }.getOrNull() else null
        val lockdown = if (Build.VERSION.SDK_INT >= 29) runCatching { isLockdownEnabled }.getOrNull() else null
        val protection = vpnSystemProtection(
            tunDescriptor != null && usesVpnNetwork(),
            systemStartVerified,
            alwaysOn,
            lockdown,
        )
        VpnRuntime.withServiceOwnership(this) {
            VpnRuntime.update { it.copy(alwaysOn = protection.alwaysOn, lockdown = protection.lockdown) }
        }
    }

    companion object {
        const val ACTION_CONNECT = "io.prirofen.android.CONNECT"
        const val ACTION_DISCONNECT = "io.prirofen.android.DISCONNECT"
        private const val CHANNEL = "gram-vpn"
        const val EXTRA_SESSION = "session_generation"
        private const val NOTIFICATION_ID = 101
        private const val SMART_HEALTH_INTERVAL_MS = 10_000L
        private const val SMART_WARM_INTERVAL_MS = 300_000L

        private val SERVICE_LIFECYCLE = Mutex()
        /**
         * This cache is in the companion object, so it outlives a single service instance within
         * the process.
         */
        private val AUTO_ROUTE_CACHE = AutoRouteCache()
    }
}
