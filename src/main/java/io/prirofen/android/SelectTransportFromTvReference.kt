/*
 * Passes each VpnTransport it receives, unchanged, to selectTransport() on the NativeAccess
 * receiver fixed at construction.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess
import io.prirofen.android.vpn.VpnTransport

internal class SelectTransportFromTvReference(private val receiver: NativeAccess) : (VpnTransport) -> Unit {
    override fun invoke(transport: VpnTransport) = receiver.selectTransport(transport)
}
