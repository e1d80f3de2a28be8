package io.prirofen.android.vpn

internal suspend fun PriroFenService.probeNetwork(network: Long): Boolean = probe(network)
