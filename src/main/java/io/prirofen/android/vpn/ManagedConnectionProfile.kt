/*
 * A managed server's config JSON and transports, plus an optional load reading and its time
 * bounds.
 */
package io.prirofen.android.vpn

data class ManagedConnectionProfile(
    val id: String,
    val name: String,
    val json: String,
    val transports: Set<VpnTransport>,
    val loadPercent: Int? = null,
    val loadObservedAtEpochMillis: Long? = null,
    val loadValidUntilEpochMillis: Long? = null
)
