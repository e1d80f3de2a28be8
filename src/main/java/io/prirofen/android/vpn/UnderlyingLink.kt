package io.prirofen.android.vpn

/** Link properties of the underlying network. */
internal data class UnderlyingLink(
    val name: String?,
    val index: Int?,
    val addresses: Set<String>,
    val defaultRoutes: Set<String>,
    val dnsServers: Set<String>,
    val gateways: Set<String> = emptySet(),
    val mtu: Int = 1500,
) {
    /** Requires a name, a positive index, addresses and default routes. */
    val usable: Boolean
        get() = !name.isNullOrBlank() &&
            index != null && index > 0 &&
            addresses.isNotEmpty() && defaultRoutes.isNotEmpty()

    /** Compares the data path only; gateways and MTU are ignored. */
    fun samePath(other: UnderlyingLink): Boolean =
        name == other.name &&
            index == other.index &&
            addresses == other.addresses &&
            defaultRoutes == other.defaultRoutes &&
            dnsServers == other.dnsServers
}
