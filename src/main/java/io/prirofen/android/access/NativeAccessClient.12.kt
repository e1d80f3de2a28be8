package io.prirofen.android.access

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class NativeAccessClient(

    private val scope: CoroutineScope

) {

    companion object {

        // Longest wait for a wake signal before the next poll.
        private const val LOGIN_LONG_POLL_MS = 3_000L

    }

    private lateinit var store: SecureAccessStore

    // Serializes access to the stored access data.

    private val lock = Mutex()

    private var data = JSONObject()

    private var activeLoginRequestId: String? = null
    private val loginWake = Channel<String>(capacity = Channel.CONFLATED)

    private val mutable = MutableStateFlow(initialState())

    // Waits for the user to approve a login in the browser or app, polls the
    // server for the reply, accepts an approved login, and stops with an error
    // when the login expires or the server refuses it.
    private suspend fun pollLogin(started: JSONObject) {

        coroutineContext.ensureActive()

        val provider = requestProvider(started)

        val approvalUrl = if (provider != null) {

            requestApprovalUrl(started)

        } else {

            started.getString("approval_url")

        }

        val requestId = started.getString("request_id")

        activeLoginRequestId = requestId

        val current = mutable.value

        mutable.value = current.copy(

            loading = false,

            loginPending = true,

            loginMessage = when {

                provider == LoginProvider.WALLET ->
                    "Подтвердите вход в TON-кошельке, затем вернитесь в Gram VPN."

                provider != null ->
                    "Подтвердите вход через " + provider.displayName + ", затем вернитесь в Gram VPN."

                data.has("renewal") ->
                    "Подтвердите доступ в браузере и вернитесь в приложение."

                else ->
                    "Выберите способ входа в браузере и подтвердите вход в приложение."

            },

            pendingLoginProvider = provider,

            pendingApprovalUrl = approvalUrl.takeIf {

                // The approval URL is kept only on TV.
                platform() == "tv"

            }

        )

        val expiresAt = Instant.parse(started.getString("expires_at"))

        while (Instant.now().isBefore(expiresAt)) {

            withTimeoutOrNull(LOGIN_LONG_POLL_MS) {

                // The channel is conflated, so it holds only the latest wake. Wakes for other
                // request ids are dropped, and a timeout still leads to a poll every 3 seconds.
                while (loginWake.receive() != requestId) Unit

            }

            // Checked again after the wait so that no poll is sent once the login has expired.
            if (!Instant.now().isBefore(expiresAt)) break

            val reply = try {

                lock.withLock {

                    coroutineContext.ensureActive()

                    // Runs under the lock so that a newer login or a cleared request stops this
                    // loop. It throws a cancellation, which the catch below rethrows instead of
                    // retrying.
                    if (activeLoginRequestId != requestId ||

                        data.optJSONObject("login_request")?.optString("request_id") != requestId) {

                        throw CancellationException("Login request changed")

                    }

                    request(

                        "/login/poll",

                        JSONObject()

                            .put("request_id", requestId)

                            .put(

                                "poll_secret",

                                started.getString("poll_secret")

                            )

                            .put(

                                "installation",

                                data.getString("installation")

                            )

                    )

                }

            } catch (error: CancellationException) {

                throw error

            } catch (error: NativeAccessException) {

                coroutineContext.ensureActive()

                // These codes end the login for good: the stored request is dropped so it is not
                // resumed. Any other server error is retried.
                if (error.code in setOf(

                        "login_expired",

                        "login_consumed",

                        "invalid_installation",

                        "unauthorized",

                        "access_revoked",

                        "renewal_superseded"

                    )

                ) {

                    lock.withLock {

                        data.remove("login_request")

                        store.save(data)

                    }

                    throw error

                }

                continue

            } catch (error: Exception) {

                // Network and parse failures keep the loop running until expiry. The active check
                // keeps a cancelled poll from changing the message.
                coroutineContext.ensureActive()

                mutable.value = mutable.value.copy(

                    loginMessage = "Ожидаем подтверждение входа. Проверяем связь с Gram VPN."

                )

                continue

            }

            if (reply.getString("status") == "approved") {

                lock.withLock {

                    coroutineContext.ensureActive()

                    // Checked again because the lock was released between the poll and this point,
                    // and another login may have replaced this one.
                    if (activeLoginRequestId != requestId ||

                        data.optJSONObject("login_request")?.optString("request_id") != requestId) {

                        throw CancellationException("Login request changed")

                    }

                    acceptApprovedLogin(reply)

                }

                return

            }

        }

        // Reached only on expiry; the stored request is cleared before the error is reported.
        lock.withLock {

            data.remove("login_request")

            store.save(data)

        }

        throw NativeAccessException(

            "login_expired",

            "Время входа истекло. Начните снова."

        )

    }

}
