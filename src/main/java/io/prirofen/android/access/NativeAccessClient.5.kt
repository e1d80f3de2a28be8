package io.prirofen.android.access

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class NativeAccessClient(
    private val vpn: NativeAccessVpn
) {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private val operations = AccessSessionOperations(Mutex())
    private val mutable = MutableStateFlow(AccessState())
    private var data = JSONObject()
    private var loginJob: Job? = null
    private var restoringServiceAuthority = false

    /**
     * Drops the current session but keeps the device and its renewal data, then asks the user
     * to confirm access again. Always ends by throwing [CancellationException].
     */
    private suspend fun suspendForRenewal(accountScope: Boolean, preserveSession: Boolean): Nothing {
        // Without a device id there is nothing to renew. The purchase plan is put back only if the
        // local erase succeeded and the plan is valid.
        val deviceId = data.optString("device_id").takeIf(String::isNotBlank) ?: run {
            val purchasePlan = data.optString("purchase_plan").takeIf(NativePurchaseLinks::validPlan)
            operations.replaceSession {
                if (eraseLocal("Вход на этом устройстве завершён. Войдите снова.") && purchasePlan != null) {
                    data.put("purchase_plan", purchasePlan)
                    store.save(data)
                    updateMetadata()
                }
            }
            throw CancellationException("Native account needs login")
        }
        // Built before the key removal below, because "selected_server" is one of the removed
        // keys.
        val retainedData = JSONObject()
            .put("device_id", deviceId)
            .put("mode", if (accountScope && data.optString("device_mode") == "account") "account" else "device")
            .put("selected_server", data.optString("selected_server").ifBlank { data.optString("preferred_server") })
            .put("transport", data.optString("preferred_transport").ifBlank { vpn.state.selectedTransport.name })
        // Profile removal runs first, but a failure is only recorded so the session data below is
        // still cleared. The message is swapped near the end.
        val cleanup = runCatching { vpn.forgetProfile(context) }
        listOf(
            "access_token", "refresh_token", "access_expires_at", "session_expires_at", "refresh_request", "device_token",
            "device_access_expires_at", "servers", "availability", "managed_profile_fingerprint", "selected_server",
            "login_request", "account_ui_session", "application_login", "application_skip_activation"
        ).forEach(data::remove)
        data.put("renewal", retainedData)
        store.save(data)
        updateMetadata()
        // Shows "checking" only when a new login request is about to start.
        mutable.value = mutable.value.copy(checking = preserveSession)
        var message = "Подтвердите доступ в браузере. Это устройство и подписка сохранятся."
        if (preserveSession && !restoringServiceAuthority) {
            try {
                startLoginRequest()
            } catch (error: NativeAccessException) {
                message = when {
                    error.status == 410 && error.code == "access_revoked" ->
                        invalidateRemote("Доступ этого устройства отозван. Войдите снова или добавьте новую ссылку.")
                    else -> "Не удалось проверить доступ. Проверьте интернет и нажмите «Подтвердить доступ»."
                }
            } catch (error: CancellationException) {
                // Rethrown so the generic Exception branch below cannot turn a cancellation into a
                // network message.
                throw error
            } catch (error: Exception) {
                // If the coroutine was cancelled while the request failed, this throws instead of
                // showing the network message.
                coroutineContext.ensureActive()
                message = "Не удалось проверить доступ. Проверьте интернет и нажмите «Подтвердить доступ»."
            }
        }
        // A failed profile cleanup overrides any login outcome message.
        if (cleanup.isFailure) {
            message = "Не удалось завершить отключение. Закройте приложение и повторите выход."
        }
        operations.replaceSession {
            loginJob = null
            mutable.value = mutable.value.copy(checking = false, loginWaiting = false, loginRequestUrl = null, error = message)
        }
        throw CancellationException("Native access needs confirmation")
    }

    /**
     * The server and transport are kept as preferences before the server-specific keys are
     * removed. Data is saved before a cleanup failure is thrown, so the block still persists.
     */
    private fun suspendSubscription() {
        val preferredServer = data.optString("selected_server").takeIf(String::isNotBlank)
        preferredServer?.let { data.put("preferred_server", it) }
        if (data.has("preferred_transport").not()) data.put("preferred_transport", vpn.state.selectedTransport.name)
        val cleanup = runCatching { vpn.forgetProfile(context) }
        data.put("subscription_blocked", true)
        data.remove("servers")
        data.remove("availability")
        data.remove("managed_profile_fingerprint")
        data.remove("selected_server")
        store.save(data)
        updateMetadata()
        if (cleanup.isFailure) {
            throw NativeAccessException(
                code = "cleanup_failed",
                message = "Не удалось завершить отключение. Закройте приложение и повторите выход."
            )
        }
    }

    private fun loginRenewal(): JSONObject? {
        val retained = data.optJSONObject("renewal") ?: return null
        // Returns null for purchase or application logins whose renewal was device-scoped.
        return retained.takeUnless {
            (data.optBoolean("purchase_login") || data.optBoolean("application_login")) && it.optString("mode") == "device"
        }
    }

    private fun requestProvider(value: JSONObject): LoginProvider {
        return try {
            val provider = if (value.has("provider")) {
                val raw = value.get("provider")
                // A non-string provider fails here and is reported as invalid_login_provider. An
                // absent key passes null.
                require(raw is String)
                raw
            } else {
                null
            }
            storedLoginProvider(provider)
        } catch (error: Exception) {
            throw NativeAccessException(
                code = "invalid_login_provider",
                message = "Не удалось восстановить способ входа. Выберите его заново."
            )
        }
    }

    private fun requestApprovalUrl(value: JSONObject): String {
        val provider = requestProvider(value)
        return try {
            applicationApprovalUrl(
                requestUrl = value.getString("approval_url"),
                requestId = value.getString("request_id"),
                provider = provider,
                background = platform() != "tv"
            )
        } catch (error: Exception) {
            throw NativeAccessException(
                code = "invalid_login_request",
                message = "Не удалось восстановить запрос входа. Начните снова."
            )
        }
    }
}
