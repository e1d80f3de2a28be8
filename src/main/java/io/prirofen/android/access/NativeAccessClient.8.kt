package io.prirofen.android.access

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient internal constructor(
    private val operations: AccessSessionOperations,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope; close()
     * cancels them all.
     */
    private val scope = CoroutineScope(operations.scope.coroutineContext + SupervisorJob())
    private val mutable = MutableStateFlow(initialState())
    private val lock = Mutex()
    private var foregroundSync: Job? = null
    private var loginJob: Job? = null
    private var accountValidationJob: Job? = null
    private var lastSyncAt: Long? = null
    private var foreground = false
    private var initialized = false
    private var data = JSONObject()
    private lateinit var store: SecureAccessStore

    val state: StateFlow<AccessState> get() = mutable

    fun loginForApplication(activity: Context, activateDevice: Boolean = false, provider: LoginProvider? = null) {
        if (!initialized) return
        startLogin(activity, forPurchase = false, forApplication = true, activateDevice = activateDevice, provider = provider)
    }

    fun login(activity: Context, forPurchase: Boolean = false) {
        startLogin(activity, forPurchase = forPurchase)
    }

    fun returnFromPurchase() {
        if (!initialized) return
        operations.launch {
            lock.withLock {
                // Purchase markers are left alone while a login is running, since that login may
                // still need them.
                if (loginJob?.isActive != true) {
                    data.remove("purchase_login")
                    data.remove("purchase_plan")
                    store.save(data)
                    updateMetadata()
                }
            }
            sync()
        }
    }

    fun onForeground() {
        // Recorded even before initialization so the flag is already right once it completes.
        foreground = true
        val needsProductRefresh = state.value.signedIn && !state.value.canOpenApplication
        if (!initialized || foregroundSync?.isActive == true) return
        // Skip a sync made less than 5 seconds ago, unless a signed-in account still lacks access.
        if (!needsProductRefresh && lastSyncAt?.let { SystemClock.elapsedRealtime() - it } ?: Long.MAX_VALUE < 5_000) return
        foregroundSync = scope.launch {
            try {
                sync()
            } catch (error: CancellationException) {
                // Rethrows only if this job itself was cancelled; a cancellation raised inside
                // sync() is absorbed so the foreground job just ends.
                coroutineContext.ensureActive()
            }
        }
    }

    fun onBackground() {
        foreground = false
    }

    internal fun close() { scope.cancel(); operations.close() }
    fun clearMessage() { mutable.value = mutable.value.copy(message = null) }

    fun retryAccountValidation() {
        // Retry only for a signed-in account that still lacks access, and never while a validation
        // is already running.
        if (!initialized || !state.value.signedIn || state.value.canOpenApplication || accountValidationJob?.isActive == true) return
        mutable.value = mutable.value.copy(
            message = null,
            accountAccessStatus = AccountAccessStatus.CHECKING,
        )
        accountValidationJob = operations.launch { sync() }
    }

}
