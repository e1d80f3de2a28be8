package io.prirofen.android.access

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient {
    private lateinit var store: SecureAccessStore

    private var data = JSONObject()
    private val mutable = MutableStateFlow(AccessState())

    val state: StateFlow<AccessState> = mutable
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operations = AccessSessionOperations(scope, mutable)
    private val lock = Mutex()
    private var loginJob: Job? = null
    private var browserResumeJob: Job? = null

    fun enroll(value: String) {
        operations.launch {
            mutable.value = mutable.value.copy(
                deviceEnrolling = true,
                message = null
            )
            try {
                val invite = parseInvitation(value)
                lock.withLock {
                    val response = request(
                        "/enroll",
                        JSONObject()
                            .put("invite_token", invite)
                            .put("installation", data.getString("installation"))
                            .put("platform", platform())
                    )
                    // The request runs before any local state is cleared, so a failed enrollment
                    // leaves the previous device and login intact.
                    disconnectAndWait()
                    loginJob?.cancel()
                    loginJob = null
                    browserResumeJob?.cancel()
                    mutable.value = mutable.value.copy(loginRequest = null, resolving = false)
                    data.remove("login_request")
                    data.remove("application_login")
                    data.remove("application_skip_activation")
                    clearDevice()
                    data.put("device_mode", "device")
                    data.put("device_id", response.getString("device_id"))
                        .put("device_token", response.getString("device_token"))
                    // optString yields an empty string when the key is absent, so a missing or
                    // blank expiry is simply not stored.
                    response.optString("device_access_expires_at")
                        .takeIf(String::isNotBlank)
                        ?.let { data.put("device_access_expires_at", it) }
                    store.save(data)
                }
                // This runs after the lock is released.
                waitForReady()
                mutable.value = mutable.value.copy(
                    message = if (state.value.servers.isEmpty()) {
                        "Устройство добавлено. Готовим персональный доступ."
                    } else {
                        "Устройство добавлено. Можно подключаться."
                    }
                )
            } catch (error: CancellationException) {
                // Rethrow cancellation so the job ends cancelled instead of showing it as an error
                // message.
                throw error
            } catch (error: Exception) {
                // A failure caused by cancellation must not overwrite the message, so stop here if
                // the coroutine is no longer active.
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(
                    message = safeMessage(error)
                )
            } finally {
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(
                        deviceEnrolling = false
                    )
                }
            }
        }
    }

    // Accepts only https://<host>/connect/#invite=<43-character token>.
    internal fun parseInvitation(value: String): String {
        val uri = Uri.parse(value.trim())
        // Requiring authority to equal host rules out user info and explicit ports; a failed
        // require is caught below and shown through safeMessage.
        require(
            uri.scheme == "https" && uri.host == "access-portal.example" &&
                uri.authority == "access-portal.example" && uri.port == -1 &&
                uri.path == "/connect/" && uri.query == null
        )
        val fragment = checkNotNull(uri.fragment) { "missing invitation" }
        require(fragment.startsWith("invite="))
        val token = fragment.removePrefix("invite=")
        // Exactly 43 URL-safe Base64 characters, which is 32 bytes without padding.
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return token
    }

    // Polls up to 12 times, a second apart, until a server is ready or the device token is gone.
    private suspend fun waitForReady() {
        repeat(12) {
            sync()
            if (state.value.servers.any { it.readiness == "ready" } || !data.has("device_token")) return
            // The delay also follows the last attempt, so giving up takes about 12 seconds plus
            // sync time.
            delay(1_000)
        }
    }
}
