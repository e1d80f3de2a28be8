package io.prirofen.android.vpn

/** A selected network together with its link and capabilities. */
internal data class UnderlyingInterface(
    val network: Long,
    val link: UnderlyingLink,
    val capabilities: UnderlyingCapabilities,
)
