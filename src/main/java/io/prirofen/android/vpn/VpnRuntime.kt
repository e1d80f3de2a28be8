package io.prirofen.android.vpn

/**
 * Every transport except BYPASS may be chosen automatically.
 */
fun VpnTransport.automaticEligible(): Boolean = this != VpnTransport.BYPASS
