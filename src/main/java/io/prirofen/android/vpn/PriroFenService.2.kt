package io.prirofen.android.vpn

import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.diagnostics.DiagnosticReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class PriroFenService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startup: Job? = null
    @Volatile private var session = -1L
    private var systemStartVerified = false
    private var credentialStorageAvailable = false
    lateinit var platform: AndroidPlatform
    @Volatile private var stopping = false

    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val systemStart = isSystemVpnStart(intent != null, intent?.action)
        if (systemStart) {
            systemStartVerified = true
        }
        refreshSystemProtection()
        when (intent?.action) {
            "io.prirofen.android.DISCONNECT" -> {
                if (VpnRuntime.state.value.systemAlwaysOn == true) {
                    // Under system always-on, a disconnect during startup only refreshes the
                    // notification and keeps the service sticky.
                    if (startup?.isActive == true) {
                        updateNotification()
                        return START_STICKY
                    }
                    stopSelf()
                } else requestStop()
                return START_NOT_STICKY
            }
        }
        if (stopping) return START_NOT_STICKY
        /**
         * A startup that is still running is not restarted; the command is absorbed.
         */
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
            // Only a null action or SERVICE_INTERFACE may fall through to a restore; any other
            // unknown action stops the service.
            if (intent?.action != null && intent.action != SERVICE_INTERFACE) {
                stopSelf()
                return START_NOT_STICKY
            }
            val restore = VpnRuntime.beginServiceRestore(systemStart, credentialStorageAvailable)
            if (restore == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            session = restore.first
            restoring = restore.second
        }
        /**
         * Captured before launch so that finishServiceRestore always releases this start's
         * generation, even if a later command replaces session.
         */
        val generation = session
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
        startup = scope.launch {
            lifecycleLock.withLock {
                VpnRuntime.setStartupFailure(null)
                val budget = connectionBudget()
                try {
                    // VpnService.prepare returns null only when permission is already granted;
                    // otherwise check throws and this ends as CORE_START_FAILED.
                    check(prepare(this@PriroFenService) == null)
                    platform.start()
                    ensureActive()
                    if (restoring != null) {
                        // Wait for a control network before restoring the saved session.
                        while (controlNetwork == null) {
                            // Leaving via cancellation when stale makes the handler below rethrow
                            // instead of recording a failure.
                            if (!current()) throw CancellationException()
                            if (budget.expired(SystemClock.elapsedRealtime())) throw ConnectionFailure(DiagnosticReason.NO_NETWORK)
                            connecting(VpnConnectionPhase.WAITING_FOR_NETWORK)
                            delay(200L)
                        }
                        // Caps the restore call at 20 s and at the remaining budget, e.g. 5 000 ms
                        // left gives 5 000, 0 left gives 1, so withTimeout always gets a positive
                        // limit.
                        val controlBudget = minOf(20_000L, budget.remaining(SystemClock.elapsedRealtime())).coerceAtLeast(1L)
                        val restored = withTimeout(controlBudget) {
                            restored(this@PriroFenService, restoring)
                        }
                        ensureActive()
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
                    ensureAuthority()
                    establish(false, budget)
                    maintainSession()
                } catch (error: CancellationException) {
                    // withTimeout signals expiry with a CancellationException too, so one that
                    // arrives while this session is still current and the coroutine is still
                    // active is reported as TIME_BUDGET. Real cancellation, or a session that is
                    // no longer current, is rethrown.
                    if (!current() || !coroutineContext.isActive) throw error
                    terminalFailure(DiagnosticReason.TIME_BUDGET)
                } catch (error: ConnectionFailure) {
                    // Failures of a session that is no longer current are dropped silently.
                    if (current()) terminalFailure(error.reason)
                } catch (_: Exception) {
                    if (current()) {
                        terminalFailure(DiagnosticReason.CORE_START_FAILED)
                    }
                } finally {
                    // Runs on every exit path so the restore marker is released and resources
                    // freed before the service stops.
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
}
