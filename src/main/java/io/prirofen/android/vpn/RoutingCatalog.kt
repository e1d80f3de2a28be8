/*
 * Pairs a list of routing apps with a truncated flag.
 */
package io.prirofen.android.vpn

data class RoutingCatalog(
    val apps: List<RoutingApp>,
    val truncated: Boolean,
)
