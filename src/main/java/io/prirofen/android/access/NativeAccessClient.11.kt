package io.prirofen.android.access

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

open class NativeAccessClient(context: Context) {
    private lateinit var store: SecureAccessStore
    private val mutable = MutableStateFlow(
        AccessState(
            settings = AppSettings(
                autoStart = prefs.getBoolean(KEY_AUTO, true),
                keepAlive = prefs.getBoolean(KEY_ALIVE, true),
                onlyOnWifi = prefs.getBoolean(KEY_WIFI, false)
            )
        )
    )
    private val lock = Mutex()

    private var data = JSONObject()
    private var activeLoginRequestId: String? = null

    // Handles a failed login: drops the pending login request on provider or request errors,
    // invalidates a revoked device that has a renewal, and otherwise reports the error message.
    private suspend fun handleLoginFailure(e: Exception) {
        if (
            e is NativeAccessException &&
            e.code in setOf("invalid_login_provider", "invalid_login_request")
        ) {
            // The request is removed from the persisted data as well, so it is not restored after
            // a restart. The save happens inside the lock so it cannot interleave with other
            // writes to data.
            lock.withLock {
                data.remove("login_request")
                store.save(data)
            }
            activeLoginRequestId = null
            mutable.value = mutable.value.copy(
                loginPending = false,
                busy = false,
                loginUrl = null,
                loginExpiresAt = null
            )
        }
        // Checked separately from the block above. Without a stored renewal, a revoked device only
        // gets the error message below.
        if (e is NativeAccessException && e.status == 410 && e.code == "access_revoked" && data.has("renewal")) {
            invalidateRemote("Доступ этого устройства отозван. Войдите снова или добавьте новую ссылку.")
        }
        // Runs for every failure, including those handled above, so an error message is always
        // shown.
        mutable.value = mutable.value.copy(error = safeMessage(e))
    }
}
