/*
 * Sign-in helpers: they turn a stored provider string back into a LoginProvider, pull the request
 * id out of a login return link, choose the next access status, test session expiry, and check and
 * rebuild the approval URL for a given request id.
 */
package io.prirofen.android.access

import java.time.Instant

private const val LOGIN_REQUEST_ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

/**
 * A null value stays null, but a non-null value that matches no wireValue throws
 * IllegalArgumentException.
 */
internal fun storedLoginProvider(value: String?): LoginProvider? =
    value?.let { stored ->
        requireNotNull(LoginProvider.entries.firstOrNull { it.wireValue == stored }) { "Invalid login provider" }
    }

internal fun loginReturnRequestId(value: String): String? =
    Regex("""prirofen://open\?login=return&request_id=($LOGIN_REQUEST_ID)""")
        .matchEntire(value)?.groupValues?.get(1)

internal fun nextAccountAccessStatus(
    hasAccount: Boolean,
    sameUiSession: Boolean,
    previous: AccountAccessStatus,
    accountConfirmed: Boolean,
): AccountAccessStatus = when {
    !hasAccount -> AccountAccessStatus.SIGNED_OUT
    accountConfirmed -> AccountAccessStatus.AUTHENTICATED
    // Within the same UI session an earlier status carries over, unless it was SIGNED_OUT:
    // RETRY_REQUIRED stays, while SIGNED_OUT becomes CHECKING.
    sameUiSession && previous != AccountAccessStatus.SIGNED_OUT -> previous
    else -> AccountAccessStatus.CHECKING
}

internal fun accountSessionExpired(
    expiresAt: String,
    now: Instant = Instant.now(),
): Boolean = runCatching { !Instant.parse(expiresAt).isAfter(now) }
    .getOrDefault(false)

internal fun applicationApprovalUrl(
    value: String,
    requestId: String,
    provider: LoginProvider? = null,
    returnToAndroid: Boolean = false,
): String {
    val pattern = Regex(
        """https://portal\.example/account/#connect/$LOGIN_REQUEST_ID""",
    )
    require(pattern.matches(value)) { "Invalid application approval URL" }
    // The URL must name exactly this requestId, not just any well-formed id.
    require(value == "https://portal.example/account/#connect/$requestId") {
        "Mismatched application approval request"
    }
    // Without a provider, the checked URL comes back unchanged.
    provider ?: return value
    val appReturn = if (returnToAndroid) "&app_return=android" else ""
    return "https://portal.example/account/?app_provider=${provider.wireValue}$appReturn#connect/$requestId"
}
