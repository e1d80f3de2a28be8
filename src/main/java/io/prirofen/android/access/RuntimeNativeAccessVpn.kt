/*
 * Implements NativeAccessVpn by forwarding every property and call, with unchanged arguments, to
 * the VpnRuntime singleton. This lets the access layer depend on the interface while the
 * connection logic stays in VpnRuntime.
 */
package io.prirofen.android.access

import android.content.Context
import android.net.Uri

import io.prirofen.android.vpn.ManagedConnectionRegistry
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnTransport

internal object RuntimeNativeAccessVpn : NativeAccessVpn {
    /**
     * Reads the current value of VpnRuntime.state on each access rather than exposing the flow, so
     * callers get a snapshot.
     */
    override val state get() = VpnRuntime.state.value
    override val connectionIntentVersion get() = VpnRuntime.connectionIntentVersion
    override fun configureManagedConnection(value: ManagedConnectionRegistry?) {
        VpnRuntime.configureManagedConnection(value)
    }

    override fun selectConnectionMode(value: VpnConnectionMode) {
        VpnRuntime.setConnectionMode(value)
    }

    override fun selectTransport(value: VpnTransport) {
        VpnRuntime.selectTransport(value)
    }

    override fun connect(context: Context) {
        VpnRuntime.connect(context)
    }

    /**
     * The expression bodies keep VpnRuntime's return types for both suspending calls.
     */
    override suspend fun managedProfile(context: Context, name: String, json: String, transport: VpnTransport) =
        VpnRuntime.managedProfile(context, name, json, transport)

    override suspend fun importProfile(context: Context, uri: Uri) =
        VpnRuntime.importProfile(context, uri)

    override fun disconnect(context: Context) {
        VpnRuntime.disconnect(context)
    }

    override fun forgetProfile(context: Context) {
        VpnRuntime.forgetProfile(context)
    }
}
