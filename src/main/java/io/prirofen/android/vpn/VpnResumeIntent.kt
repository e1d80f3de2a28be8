/*
 * Saved record of which profile source may be restored and how the VPN last stopped.
 */
package io.prirofen.android.vpn

data class VpnResumeIntent(
    val source: ResumeSource = ResumeSource.NONE,
    val binding: String? = null,
    val desiredConnected: Boolean = false,
    val stop: ResumeStop = ResumeStop.NONE,
    val systemOptInMayResume: Boolean = false,
)
