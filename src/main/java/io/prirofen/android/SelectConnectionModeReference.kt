/*
 * Function object that passes each VpnConnectionMode it receives, unchanged, to
 * selectConnectionMode() on the bound NativeAccess receiver.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess
import io.prirofen.android.vpn.VpnConnectionMode

internal class SelectConnectionModeReference(private val receiver: NativeAccess) : (VpnConnectionMode) -> Unit {
    override fun invoke(mode: VpnConnectionMode) = receiver.selectConnectionMode(mode)
}
