/*
 * Wraps connection-mode selection on NativeAccess in a one-argument function value that forwards
 * each chosen mode unchanged.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess
import io.prirofen.android.vpn.VpnConnectionMode

internal class SelectConnectionModeFunction(
    private val receiver: NativeAccess,
) : (VpnConnectionMode) -> Unit {

    override fun invoke(value: VpnConnectionMode) {
        receiver.selectConnectionMode(value)
    }
}
