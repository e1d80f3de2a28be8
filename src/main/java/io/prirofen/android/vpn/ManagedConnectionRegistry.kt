/*
 * Groups managed profiles with their authority, expiry, selected server, last working key and a
 * confirmation callback.
 */
package io.prirofen.android.vpn

internal data class ManagedConnectionRegistry(
    val authority: String,
    val expiresAtEpochMillis: Long,
    val profiles: List<ManagedConnectionProfile>,
    val selectedServer: String?,
    val lastWorking: ConnectionKey?,
    val confirmed: (ConnectionKey, String) -> Unit
)
