package io.prirofen.android.access

import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class NativeAccessClient internal constructor(
    internal val mutable: MutableStateFlow<AccessState>,
    internal var data: JSONObject
) {

    private suspend fun accountRequest(
        path: String,
        body: JSONObject? = null
    ): JSONObject {
        // This check sits outside the try, so a missing refresh token skips invalidation and the
        // validation-failure bookkeeping below.
        if (!data.has("refresh_token")) {
            throw NativeAccessException(
                code = "unauthorized",
                message = "Войдите в аккаунт через браузер."
            )
        }
        return try {
            val rollingExpired = accountSessionExpired(data.optString("session_expires_at"))
            if (rollingExpired) {
                // Show a checking gate while the session is renewed.
                mutable.value = mutable.value.copy(accountAccess = AccountAccessStatus.CHECKING)
            }
            val accessExpiry = runCatching {
                Instant.parse(data.getString("access_expires_at")).epochSecond
            }.getOrDefault(0L)
            val now = Instant.now().epochSecond
            // A missing or unparsable access expiry becomes 0, which always forces a refresh.
            // Otherwise it refreshes within 30 seconds of expiry: an expiry at now+20 refreshes.
            val refreshedBeforeRequest = rollingExpired || accessExpiry < now + 30
            if (refreshedBeforeRequest) refreshAccount()
            requireCurrentAccountSession()
            try {
                request(path, body, data.getString("access_token"))
            } catch (exception: NativeAccessException) {
                // Retry only a 401 "unauthorized" and only when no refresh already ran, so one
                // call refreshes at most once.
                if (exception.status != 401 || exception.code != "unauthorized" ||
                    refreshedBeforeRequest
                ) {
                    throw exception
                }
                // Renew once on an unauthorized denial before treating the
                // account session as invalid.
                refreshAccount()
                requireCurrentAccountSession()
                request(path, body, data.getString("access_token"))
            }.also {
                // The session may have been replaced while the request was suspended, so it is
                // checked again before the result is returned.
                requireCurrentAccountSession()
            }
        } catch (exception: NativeAccessException) {
            // Cancellation is raised here instead of being handled as an account failure.
            currentCoroutineContext().ensureActive()
            // After invalidation the failure still goes through the classification below.
            if (terminalAccountFailure(exception.status, exception.code)) {
                invalidateRemote("Вход на этом устройстве завершён. Войдите снова.")
            }
            when {
                accountNeedsConfirmation(exception.status, exception.code) ->
                    suspendForRenewal(
                        account = true,
                        classify = exception.code == "unauthorized"
                    )
                inactiveSubscriptionFailure(exception.status, exception.code) -> {
                    suspendSubscription()
                    accountValidationFailed()
                    throw exception
                }
                else -> {
                    accountValidationFailed()
                    throw exception
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            currentCoroutineContext().ensureActive()
            accountValidationFailed()
            throw exception
        }
    }

    private suspend fun deviceConfig(): JSONObject =
        try {
            request("/device/config", token = data.getString("device_token"))
        } catch (exception: NativeAccessException) {
            currentCoroutineContext().ensureActive()
            when {
                deviceNeedsConfirmation(exception.status, exception.code) ->
                    suspendForRenewal(
                        account = data.has("refresh_token"),
                        classify =
                            exception.code != "device_access_expired"
                    )
                inactiveSubscriptionFailure(exception.status, exception.code) -> {
                    suspendSubscription()
                    throw exception
                }
                else -> throw exception
            }
        }
}
