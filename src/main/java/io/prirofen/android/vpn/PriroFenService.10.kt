package io.prirofen.android.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import io.prirofen.android.diagnostics.ConnectionDiagnosticEvent
import io.prirofen.android.diagnostics.ConnectionEventKind
import io.prirofen.android.diagnostics.DiagnosticEvents
import io.prirofen.android.diagnostics.DiagnosticMode
import io.prirofen.android.diagnostics.DiagnosticPhase
import io.prirofen.android.diagnostics.DiagnosticReason
import io.prirofen.android.diagnostics.DiagnosticTransport
import io.prirofen.core.gramxray.Gramxray
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part of the PriroFenService class: automatic route switching,
// the traffic status loop, and the notification and failure handling.
// Members used here but declared in other parts of the class:
//   private fun current(): Boolean
//   internal fun refreshSystemProtection()
//   private fun ensureAuthority()
//   private fun publishActiveRoute(profile: RuntimeConnectionProfile, latency: Long?)
//   private fun liveRouteCurrent(plan: AutoRuntimePlan, token: Long, network: Long): Boolean
class PriroFenService : VpnService() {
    companion object {
        private const val NOTIFICATION_ID = 101
        private const val ACTION_DISCONNECT = "io.prirofen.android.DISCONNECT"
        private const val CHANNEL_ID = "gram-vpn"
        private const val STATUS_INTERVAL_MS = 1_000L
        private val AUTO_ROUTE_CACHE = AutoRouteCache
    }

    /**
     * SupervisorJob keeps one failed child, such as a status poll, from cancelling the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var statusJob: Job? = null
    @Volatile private var session = -1L
    private var activeProfile: RuntimeConnectionProfile? = null
    private var autoCacheIdentity: String? = null
    private val smartAuto = SmartAutoPolicy()
    private val sessionTraffic = SessionTrafficAccumulator()

    @Volatile private var coreGeneration = 0L
    private var routeNeedsRebuild = false
    private var lastTunCheckAt = 0L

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
     * All three checks must pass: the live plan, token and network generation are unchanged, and
     * both the bound route and the target are still current profiles. Any later change makes the
     * switch stale.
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

    private fun autoRouteSwitched(
        measurements: List<AutoRouteMeasurement>,
        profile: RuntimeConnectionProfile,
        key: ConnectionKey,
    ) {
        // The latency stays null when the new key has no measurement. It is still published and
        // passed to the policy as null.
        val latency = measurements.firstOrNull { it.key == key }?.latencyMillis
        publishActiveRoute(profile, latency)
        VpnRuntime.confirmedProfile(profile)
        smartAuto.routeConfirmed(latency, SystemClock.elapsedRealtime(), true)
        autoCacheIdentity?.let { AUTO_ROUTE_CACHE.confirmed(it, key) }
        // The route was just confirmed, so the rebuild flag is cleared and the tunnel check timer
        // restarts from now.
        routeNeedsRebuild = false
        lastTunCheckAt = SystemClock.elapsedRealtime()
        // This can throw CancellationException if the session ended while switching.
        confirmed()
    }

    private fun connectStatusClient() {
        // The generation is captured once, so this loop ends after the core is restarted and a
        // newer poll takes over.
        val generation = coreGeneration
        statusJob = scope.launch {
            while (current() && generation == coreGeneration) {
                val inbound = Gramxray.traffic(false)
                val outbound = Gramxray.traffic(true)
                VpnRuntime.withSession(session) {
                    // Checked again because the two traffic reads can overlap a core restart.
                    // Samples from the old core are then dropped.
                    if (generation == coreGeneration) {
                        VpnRuntime.update { state ->
                            sessionTraffic.update(generation, outbound, inbound)
                            // Load is only recomputed while connected. In other states the last
                            // value is kept. A null activeProfile clears it.
                            val activeLoadPercent = if (state.status == VpnStatus.CONNECTED) {
                                activeProfile?.let { freshAutoLoad(it, System.currentTimeMillis()) }
                            } else state.activeLoadPercent
                            state.copy(
                                txBytes = sessionTraffic.sentBytes,
                                rxBytes = sessionTraffic.receivedBytes,
                                activeLoadPercent = activeLoadPercent,
                            )
                        }
                    }
                }
                delay(STATUS_INTERVAL_MS)
            }
        }
    }

    private fun confirmed() {
        ensureAuthority()
        // Read before the update, so TUNNEL_CONFIRMED is only recorded on the change into
        // CONNECTED, not on every reconfirmation.
        val stabilized = VpnRuntime.state.value.status != VpnStatus.CONNECTED
        // A stale session cancels the calling coroutine instead of marking a newer session
        // connected.
        if (!VpnRuntime.withSession(session) { VpnRuntime.update { state -> state.copy(status = VpnStatus.CONNECTED, error = null, connectionPhase = VpnConnectionPhase.STARTING) } }) throw CancellationException()
        if (stabilized) event(ConnectionEventKind.TUNNEL_CONFIRMED)
        refreshSystemProtection()
        updateNotification()
    }

    private fun terminalFailure(reason: DiagnosticReason) {
        // Everything here is skipped when the session is no longer current.
        VpnRuntime.withSession(session) {
            event(
                if (reason == DiagnosticReason.AUTHORITY_REJECTED) ConnectionEventKind.ACCESS_STOP
                else ConnectionEventKind.RECOVERY_EXHAUSTED,
                reason,
            )
            // Only an authority rejection stops resume with ACCESS. Every other terminal reason
            // uses NONE.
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

    private fun connecting(phase: VpnConnectionPhase) {
        if (!current()) return
        VpnRuntime.withSession(session) {
            VpnRuntime.update { state ->
                state.copy(status = VpnStatus.CONNECTING, error = null, connectionPhase = phase)
            }
        }
        updateNotification()
    }

    private fun event(kind: ConnectionEventKind, reason: DiagnosticReason? = null) {
        // USER_STOP is still recorded after the session stops being current. Other kinds are
        // dropped then.
        if (kind != ConnectionEventKind.USER_STOP && !current()) return
        val state = VpnRuntime.state.value
        DiagnosticEvents.record(
            ConnectionDiagnosticEvent(
                kind = kind,
                mode = DiagnosticMode.valueOf(state.connectionMode.name),
                transport = state.activeTransport?.let { DiagnosticTransport.valueOf(it.name) },
                phase = if (state.connectionPhase in setOf(VpnConnectionPhase.VERIFYING, VpnConnectionPhase.SWITCHING)) {
                    // Both phases report as RECONNECTING. Every other phase is mapped by name, so
                    // DiagnosticPhase needs a matching entry or valueOf throws.
                    DiagnosticPhase.RECONNECTING
                } else DiagnosticPhase.valueOf(state.connectionPhase.name),
                attempt = state.attemptNumber.coerceAtLeast(1),
                reason = reason,
            ),
        )
    }

    private fun updateNotification() {
        // A failure to post the notification is swallowed so state updates keep going.
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(VpnRuntime.state.value.connectionStatusText()))
        }
    }

    private fun notification(message: String): Notification {
        // This throws if the package has no launch activity.
        val launch = packageManager.getLaunchIntentForPackage(packageName)!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openApp = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // When the device manages the VPN as always-on, the action opens system VPN settings
        // instead of disconnecting.
        val managedByDevice = VpnRuntime.state.value.systemAlwaysOn == true
        val action = if (managedByDevice) {
            // Request codes 0, 1 and 2 differ, so each PendingIntent keeps its own intent under
            // FLAG_UPDATE_CURRENT.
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
        // From API 34 a foreground service must pass a service type, and this one uses
        // system-exempted.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else startForeground(NOTIFICATION_ID, notification)
    }

    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()
}
