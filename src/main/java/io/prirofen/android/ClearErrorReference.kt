/*
 * Function object bound to one VpnRuntime receiver; invoking it calls clearError() there.
 */
package io.prirofen.android

import io.prirofen.android.vpn.VpnRuntime

internal class ClearErrorReference(private val receiver: VpnRuntime) : () -> Unit {
    override fun invoke() = receiver.clearError()
}
