/*
 * The VPN backend as the access client sees it: state, intent version, transport and mode
 * selection, managed and imported profiles, and connect controls.
 */
package io.prirofen.android.access

import android.content.Context
import android.net.Uri
import io.prirofen.android.vpn.ManagedConnectionRegistry
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport

internal interface NativeAccessVpn {
    val state: VpnState
    /**
     * Defaults to 0, so without an override every intent check compares against 0.
     */
    val connectionIntentVersion: Long get() = 0L
    fun selectTransport(value: VpnTransport)
    /**
     * Mode selection and managed-connection setup do nothing unless overridden.
     */
    fun selectConnectionMode(value: VpnConnectionMode) = Unit
    fun configureManagedConnection(value: ManagedConnectionRegistry?) = Unit
    suspend fun managedProfile(
        context: Context,
        name: String,
        json: String,
        transport: VpnTransport,
    ): Result<Unit>
    suspend fun importProfile(context: Context, uri: Uri): Result<Unit>
    fun connect(context: Context)
    fun disconnect(context: Context)
    fun forgetProfile(context: Context)
}
