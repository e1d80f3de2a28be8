package io.prirofen.android.vpn

import io.prirofen.core.gramxray.Protector

internal class SocketProtector(
    private val service: PriroFenService
) : Protector {
    // Only descriptors from 3 up to Int.MAX_VALUE can be protected.
    override fun protect(socket: Long): Boolean {
        // This range check also keeps toInt() below from overflowing.
        if (socket !in 3..Int.MAX_VALUE.toLong()) return false
        return service.platform.protect(socket.toInt())
    }
}
