/*
 * Holds a connection key, name, JSON config and optional authority; load percent and its observed
 * and valid-until times default to null.
 */
package io.prirofen.android.vpn

data class RuntimeConnectionProfile(
    val key: ConnectionKey,
    val name: String,
    val json: String,
    val authority: String?,
    val loadPercent: Int? = null,
    val loadObservedAtEpochMillis: Long? = null,
    val loadValidUntilEpochMillis: Long? = null,
)
