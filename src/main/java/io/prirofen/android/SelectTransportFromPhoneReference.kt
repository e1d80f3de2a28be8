package io.prirofen.android

import io.prirofen.android.access.NativeAccess
import io.prirofen.android.vpn.VpnTransport

/**
 * Works like SelectTransportFromTvReference and forwards the transport unchanged.
 */
internal class SelectTransportFromPhoneReference(private val receiver: NativeAccess) : (VpnTransport) -> Unit {
    override fun invoke(transport: VpnTransport) = receiver.selectTransport(transport)
}
