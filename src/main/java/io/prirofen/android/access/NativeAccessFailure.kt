/*
 * Sorts failed control API responses by status and error code into account, device and
 * subscription cases, and lists the control API paths.
 */
package io.prirofen.android.access

internal fun terminalAccountFailure(status: Int, code: String): Boolean =
    status == 401 && code == "refresh_reused"

internal fun accountNeedsConfirmation(status: Int, code: String): Boolean =
    status == 401 && code in setOf("unauthorized", "session_expired")

/**
 * && binds tighter than ||, so 401 with device_access_expired matches on its own, while 403 with
 * that code does not.
 */
internal fun deviceNeedsConfirmation(status: Int, code: String): Boolean =
    status in setOf(401, 403) && code in setOf("unauthorized", "device_revoked") ||
        status == 401 && code == "device_access_expired"

internal fun inactiveSubscriptionFailure(status: Int, code: String): Boolean =
    status in setOf(403, 409) && code == "subscription_inactive"

internal fun isControlApiPath(path: String): Boolean = path in setOf(
    "/login/start", "/login/poll", "/session/refresh", "/devices/activate",
    "/logout", "/me", "/device/config", "/enroll", "/purchase/start",
)
