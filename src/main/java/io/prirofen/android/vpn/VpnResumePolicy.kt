/*
 * Decision helpers used when the service is started again without the user asking. They decide
 * whether a saved intent allows a restore, whether it still matches the live profile, and what
 * system protection to report.
 */
package io.prirofen.android.vpn

import android.net.VpnService

const val RESTORE_AUTHORITY_BUDGET_MS = 20_000L

/**
 * A restore needs an unlocked user and a known source. A user stop blocks it unless always-on is
 * set and the intent allows opt-in. Without always-on, the intent must still want a connection
 * with no stop recorded. Example: stop USER, always-on true, opt-in false gives false.
 */
fun canRestoreVpn(
    intent: VpnResumeIntent,
    systemAlwaysOn: Boolean,
    userUnlocked: Boolean,
): Boolean = userUnlocked &&
    intent.source != ResumeSource.NONE &&
    (intent.stop != ResumeStop.USER || (systemAlwaysOn && intent.systemOptInMayResume)) &&
    (systemAlwaysOn || (intent.desiredConnected && intent.stop == ResumeStop.NONE))

/**
 * A null binding never matches, even when the intent's own binding is null.
 */
fun restoreSourceMatches(
    intent: VpnResumeIntent,
    source: ResumeSource,
    binding: String?,
): Boolean = source != ResumeSource.NONE &&
    binding != null &&
    intent.source == source &&
    intent.binding == binding

fun isSystemVpnStart(hasIntent: Boolean, action: String?): Boolean =
    hasIntent && action == VpnService.SERVICE_INTERFACE

fun vpnSystemProtection(
    tunnelEstablished: Boolean,
    systemStartVerified: Boolean,
    reportedAlwaysOn: Boolean?,
    reportedLockdown: Boolean?,
): VpnSystemProtection = if (tunnelEstablished) {
    VpnSystemProtection(
        alwaysOn = reportedAlwaysOn,
        lockdownEnabled = reportedLockdown,
    )
} else {
    // With no tunnel up, always-on is reported as true only after a verified system start, and as
    // null (unknown) otherwise. Lockdown is always unknown here.
    VpnSystemProtection(
        alwaysOn = systemStartVerified.takeIf { it },
        lockdownEnabled = null,
    )
}
