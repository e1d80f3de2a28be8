package io.prirofen.android.access

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient {
    private val lock = Mutex()
    private lateinit var store: SecureAccessStore
    private val mutable = MutableStateFlow(AccessState())
    private var data = JSONObject()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val operations = AccessSessionOperations()

    private val loginWake = Channel<String>(Channel.CONFLATED)
    private var initialized = false
    private var loginJob: Job? = null
    private var browserResumeJob: Job? = null
    private var activeLoginRequestId: String? = null

    /**
     * Re-open the browser approval page for the stored `login_request`.
     * An expired or missing request is cleared and reported as `login_expired`.
     */
    fun resumeLoginInBrowser(activity: Context) {
        // Ignored before initialization or while a resume is still running, so repeated taps never
        // open the page twice.
        if (!initialized || browserResumeJob?.isActive == true) return

        browserResumeJob = operations.launch {
            try {
                val request =
                    lock.withLock {
                        val request = data.optJSONObject("login_request")
                        val fresh =
                            request != null &&
                                runCatching { Instant.parse(request.getString("expires_at")).isAfter(Instant.now()) }.getOrDefault(false)
                        if (request == null || !fresh) {
                            loginJob?.cancel()
                            loginJob = null
                            activeLoginRequestId = null
                            data.remove("login_request")
                            store.save(data)
                            mutable.value = mutable.value.copy(accessChecking = false, loginPending = false, loginUrl = null)
                            throw NativeAccessException("login_expired", "Время входа истекло. Начните снова.")
                        }
                        // Builds the approval URL once before the request is marked as opened.
                        requestApprovalUrl(request)
                        request.put("opened", true)
                        store.save(data)
                        // Hands out a copy so the request can be read after the lock is released
                        // without racing later edits of `data`.
                        JSONObject(request.toString())
                    }
                // If cancelled while holding the lock, no browser is opened and no request id is
                // recorded.
                currentCoroutineContext().ensureActive()
                activeLoginRequestId = request.getString("request_id")
                // On TV no browser is started; only the poller is resumed.
                if (platform() != "tv") {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(requestApprovalUrl(request))))
                }
                if (loginJob?.isActive != true) resumeLogin()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeAccessException) {
                currentCoroutineContext().ensureActive()
                handleLoginFailure(error)
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(error = "Не удалось открыть браузер. Повторите переход или отмените вход.")
            }
        }
    }

    /**
     * Handle a browser return link by its request_id and wake the login poller.
     * Returns false if the value is not a login return link.
     */
    fun handleLoginReturn(value: String): Boolean {
        val requestId = loginReturnRequestId(value) ?: return false
        if (initialized && activeLoginRequestId == requestId) {
            // The link is still consumed when no request is stored.
            val request = data.optJSONObject("login_request") ?: return true
            if (
                request.optString("request_id") == requestId &&
                request.optBoolean("opened", true) &&
                runCatching {
                    Instant.parse(request.getString("expires_at")).isAfter(Instant.now()) &&
                        requestApprovalUrl(request).isNotBlank()
                }.getOrDefault(false)
            ) {
                if (loginJob?.isActive != true) resumeLogin()
                // The conflated channel keeps only the latest wake, so repeated return links do
                // not queue up.
                loginWake.trySend(requestId)
            }
        }
        return true
    }

    private fun resumeLogin() {
        if (loginJob?.isActive == true) return
        loginJob = operations.launch {
            try {
                // Throws if the request was removed meanwhile; that is reported through
                // `handleLoginFailure`.
                pollLogin(lock.withLock { data.getJSONObject("login_request") })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                handleLoginFailure(error)
            } finally {
                // A cancelled poller leaves the login state untouched.
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(accessChecking = false, loginPending = false, loginUrl = null)
                }
            }
        }
    }

}
