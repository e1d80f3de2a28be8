package io.prirofen.android.access

import android.content.Context
import io.prirofen.android.vpn.ResumeSource
import io.prirofen.android.vpn.VpnResumeIntent
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private lateinit var transport: NativeControlTransport
    private val mutable = MutableStateFlow(AccessState())
    private val lock = Mutex()
    private var data = JSONObject()
    private var confirmedProfileAuthority: String? = null
    private var restoringServiceAuthority = false
    private val vpn = NativeAccessVpn(onRevoke = ::clear) { data.toString() }
    private val operations = AccessSessionOperations(vpn)

    internal suspend fun restoreForService(value: Context, expected: VpnResumeIntent): Boolean {
        initialize(value, restoreOnly = true)
        val generation = vpn.connectionIntentVersion
        // Decide under the lock which kind of profile the pending intent may resume.
        val authority = operations.run {
            lock.withLock {
                val authority = connectionAuthority()
                when {
                    expected.source == ResumeSource.IMPORTED ->
                        if (authority != null) ResumeSource.NONE else ResumeSource.IMPORTED
                    authority == null || data.has("renewal") ||
                        expected.source == ResumeSource.MANAGED && expected.binding != authority ->
                        ResumeSource.NONE
                    else -> {
                        // Cleared so that the sync below must confirm the managed authority again
                        // before resuming.
                        confirmedProfileAuthority = null
                        publishConnectionRegistry()
                        // Reset in the finally block, so the flag stays set only during this sync
                        // attempt.
                        restoringServiceAuthority = true
                        ResumeSource.MANAGED
                    }
                }
            }
        }
        // An imported profile resumes only if no new connection intent arrived while the check
        // held the lock.
        if (authority == ResumeSource.IMPORTED) return generation == vpn.connectionIntentVersion
        if (authority != ResumeSource.MANAGED) return false
        try {
            sync()
            // Resume only if nothing changed meanwhile and at least one server is ready.
            return operations.run {
                lock.withLock {
                    generation == vpn.connectionIntentVersion &&
                        connectionAuthority() != null &&
                        confirmedProfileAuthority == connectionAuthority() &&
                        !data.has("renewal") &&
                        !data.optBoolean("subscription_blocked") &&
                        (expected.binding == null || expected.binding == connectionAuthority()) &&
                        state.value.servers.any { it.readiness == "ready" }
                }
            }
        } finally {
            // Runs on every exit, including exceptions and cancellation from sync.
            restoringServiceAuthority = false
        }
    }

    private suspend fun request(
        path: String,
        body: JSONObject? = null,
        bearer: String? = null,
    ): JSONObject {
        // Checked again after the transport call, so a cancelled caller never applies a late
        // response.
        currentCoroutineContext().ensureActive()
        val result = transport.request(path, body, bearer)
        currentCoroutineContext().ensureActive()
        // Any non-2xx status throws, using the server's error code and message when the error
        // object is present.
        if (result.status !in 200..299) {
            val error = result.envelope.optJSONObject("error")
            throw NativeAccessException(
                error?.optString("code") ?: "request_failed",
                error?.optString("message") ?: "Не удалось выполнить запрос.",
                result.status,
            )
        }
        // A successful envelope must contain a data object, or getJSONObject throws.
        return result.envelope.getJSONObject("data")
    }

    private suspend fun refreshAccount() {
        // The request id is persisted so a retried refresh reuses it until the server answers.
        val requestId = data.optString("refresh_request")
            .ifBlank { UUID.randomUUID().toString().also { data.put("refresh_request", it); store.save(data) } }
        val refreshed = request("/session/refresh", JSONObject()
            .put("refresh_token", data.getString("refresh_token"))
            .put("request_id", requestId))
        // All three fields are required, and getString throws if any is missing.
        listOf("access_token", "refresh_token", "access_expires_at")
            .forEach { data.put(it, refreshed.getString(it)) }
        // The session expiry is kept unless the server sends a non-blank replacement.
        refreshed.optString("session_expires_at").takeIf(String::isNotBlank)?.let {
            data.put("session_expires_at", it)
        }
        // Dropped only after success, so the next refresh gets a fresh request id.
        data.remove("refresh_request")
        store.save(data)
    }

    private fun requireCurrentAccountSession() {
        // An unconfirmed expiry shows the CHECKING status and stops the caller with an exception.
        if (accountSessionExpired(data.optString("session_expires_at"))) {
            mutable.value = mutable.value.copy(
                initializing = false,
                accountStatus = AccountAccessStatus.CHECKING,
            )
            throw NativeAccessException(
                "session_expiry_unconfirmed",
                "Не удалось подтвердить срок входа. Проверьте дату и время телефона и повторите проверку.",
            )
        }
    }
}
