package io.prirofen.android.vpn

/** Capabilities reported for the underlying network. */
internal data class UnderlyingCapabilities(
    val metered: Boolean,
    val type: UnderlyingNetworkType = UnderlyingNetworkType.OTHER,
    /** Whether this network may be published. */
    val suitable: Boolean = true,
)
