package io.prirofen.android.access

import android.content.Context
import android.os.Build
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class NativeAccessClient {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private val vpn = NativeAccessVpn()
    private var data = JSONObject()
    private val mutable = MutableStateFlow(AccessState())
    private val operations = AccessSessionOperations()
    private var loginJob: Job? = null
    private var activeLoginRequestId: String? = null
    private var accountValidationJob: Job? = null
    private var browserResumeJob: Job? = null

    private suspend fun startLoginRequest(selected: LoginProvider? = null): JSONObject {
        val renewal = loginRenewal()
        val purpose = renewal?.let { "renew_" + it.getString("mode") } ?: "login"
        val current = data.optJSONObject("login_request")
        // A stored request is reused while it has the same purpose and has not expired.
        val resumable = current != null && current.optString("purpose", "login") == purpose &&
            runCatching { Instant.parse(current.getString("expires_at")).isAfter(Instant.now()) }.getOrDefault(false)
        if (resumable) {
            val provider = requestProvider(checkNotNull(current))
            // A different explicitly selected provider forces a new request even when the stored
            // one is still valid.
            if (selected == null || provider == selected) return current
        }
        val body = JSONObject()
            .put("installation", data.getString("installation"))
            .put("label", Build.MODEL.take(100))
        renewal?.let {
            body.put("renewal", JSONObject()
                .put("device_id", it.getString("device_id"))
                .put("mode", it.getString("mode")))
        }
        val reply = request("/login/start", body)
        // A reply whose purpose differs from the local one is rejected before anything is stored.
        if (reply.optString("purpose", "login") != purpose) throw IllegalArgumentException("Unexpected approval purpose")
        selected?.let {
            val url = reply.getString("approval_url")
            val requestId = reply.getString("request_id")
            applicationApprovalUrl(url, requestId, it)
            reply.put("provider", it.wireValue)
        } ?: reply.remove("provider")
        reply.put("opened", false)
        data.put("login_request", reply)
        store.save(data)
        return reply
    }

    /**
     * Runs the wipe inside replaceSession, then throws CancellationException. Coroutines treat
     * this as cancellation rather than failure, so the calling job simply stops.
     */
    private fun invalidateRemote(message: String): Nothing {
        operations.replaceSession { eraseLocal(message) }
        throw CancellationException("Native access invalidated")
    }

    /**
     * Returns true only when both the VPN profile and the store were cleared. On failure the
     * caller's message is replaced with a cleanup error. The installation id always survives, and
     * a new one is generated if it is blank.
     */
    private fun eraseLocal(message: String? = null): Boolean {
        dismissTvCheckout()
        loginJob = null
        activeLoginRequestId = null
        accountValidationJob = null
        browserResumeJob = null
        val installation = data.optString("installation").ifBlank { secret() }
        val vpnCleared = runCatching { vpn.forgetProfile(context) }.isSuccess
        data = JSONObject().put("installation", installation)
        val stored = runCatching { store.clear(); store.save(data) }.isSuccess
        val clean = vpnCleared && stored
        mutable.value = AccessState(
            message = if (clean) message else "Не удалось завершить очистку. Закройте приложение и повторите выход.",
        )
        return clean
    }

    private fun acceptApprovedLogin(reply: JSONObject) {
        val purchaseLogin = data.optBoolean("purchase_login")
        val applicationLogin = data.optBoolean("application_login")
        val renewalSkipsActivation = applicationLogin && data.optBoolean("application_skip_activation")
        val purchasePlan = data.optString("purchase_plan")
            .takeIf { (purchaseLogin || applicationLogin) && NativePurchaseLinks.validPlan(it) }
        val renewal = loginRenewal()
        val purpose = renewal?.let { "renew_" + it.getString("mode") } ?: "login"
        if (reply.optString("purpose", "login") != purpose) {
            throw IllegalArgumentException("Unexpected approval purpose")
        }
        val approved = JSONObject()
            .put("installation", data.getString("installation"))
        // A device-only renewal must not hand out account tokens. Any renewal must return the same
        // device id it asked for.
        if (purpose == "renew_device") {
            if (reply.has("access_token") || reply.has("refresh_token")) {
                throw IllegalArgumentException("Device approval returned account authority")
            }
        } else {
            listOf("access_token", "refresh_token", "access_expires_at").forEach {
                approved.put(it, reply.getString(it))
            }
            reply.optString("session_expires_at").takeIf(String::isNotBlank)?.let {
                approved.put("session_expires_at", it)
            }
        }
        renewal?.let {
            if (reply.getString("device_id") != it.getString("device_id")) {
                throw IllegalArgumentException("Unexpected renewed device")
            }
            listOf("device_id", "device_token", "device_access_expires_at").forEach { key ->
                approved.put(key, reply.getString(key))
            }
            approved.put("device_mode", it.getString("mode"))
            approved.put("preferred_server", it.optString("selected_server"))
            approved.put("preferred_transport", it.optString("transport"))
        }
        purchasePlan?.let { approved.put("purchase_plan", it) }
        var accepted = false
        operations.replaceSession {
            // Old state is wiped before the new session is written. If wiping fails, nothing from
            // the approval is saved.
            if (!eraseLocal()) return@replaceSession
            val saved = runCatching { store.save(approved) }.isSuccess
            if (!saved) {
                // A failed save is followed by a clear so no partial login stays on disk. Here
                // `data` is already the installation-only object from eraseLocal.
                runCatching { store.clear() }
                mutable.value = AccessState(message = "Не удалось безопасно сохранить вход. Повторите попытку.")
                return@replaceSession
            }
            data = approved
            updateMetadata()
            mutable.value = mutable.value.copy(
                message = if (renewal != null) "Доступ подтверждён. Загружаем серверы." else "Вход выполнен. Загружаем подписку.",
            )
            accepted = true
        }
        // Sync starts only after the new session was stored.
        if (accepted) {
            operations.launch {
                sync()
                // Activation is skipped for renewals, purchase logins and application logins
                // flagged to skip it. An application login also needs an active subscription and
                // canOpenApplication after sync.
                if (renewal == null && !purchaseLogin && !renewalSkipsActivation &&
                    (!applicationLogin || state.value.canOpenApplication && state.value.subscriptionStatus == "active")
                ) {
                    activate()
                }
                if (purchaseLogin) {
                    mutable.value = mutable.value.copy(
                        message = "Вход подтверждён. Нажмите «Продолжить оплату» на странице тарифов.",
                    )
                }
            }
        }
    }

}
