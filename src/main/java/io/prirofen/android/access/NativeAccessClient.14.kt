package io.prirofen.android.access

import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient(
    private val operations: AccessSessionOperations,
) {
    internal lateinit var store: SecureAccessStore
    internal val mutable = MutableStateFlow(AccessState())
    private val lock = Mutex()
    private var data: JSONObject = JSONObject()

    // Registers this device under the account, then waits for the connection to become ready.
    suspend fun activate() {
        operations.run {
            mutable.value = mutable.value.copy(loading = true, error = null)
            try {
                lock.withLock {
                    // A pending renewal has to be confirmed in the browser first.
                    if (data.has("renewal")) throw NativeAccessException("confirmation_required", "Подтвердите доступ в браузере.")
                    val activation = accountRequest("/devices/activate", JSONObject().put("label", Build.MODEL.take(100)).put("platform", platform()))
                    // Reached only after activation succeeded, so a failed request keeps the
                    // current connection.
                    disconnectAndWait()
                    data.put("device_mode", "account")
                    data.put("device_id", activation.getString("device_id")).put("device_token", activation.getString("device_token"))
                    // A blank or missing expiry keeps any earlier stored value.
                    activation.optString("device_access_expires_at").takeIf(String::isNotBlank)?.let { data.put("device_access_expires_at", it) }
                    store.save(data)
                }
                // Outside the lock, so other locked calls are not held up while waiting.
                waitForReady()
            } catch (error: CancellationException) {
                // Rethrown so cancellation never appears as an error message.
                throw error
            } catch (error: Exception) {
                // Throws instead if this coroutine was cancelled meanwhile.
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(error = safeMessage(error))
            } finally {
                // A cancelled call leaves loading untouched.
                if (currentCoroutineContext().isActive) mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

}
