/*
 * Exposes the VPN runtime's error clearing as a no-argument function value.
 */
package io.prirofen.android

import io.prirofen.android.vpn.VpnRuntime

internal class ClearErrorFunction(
    private val receiver: VpnRuntime,
) : () -> Unit {

    override fun invoke() {
        receiver.clearError()
    }
}
