package io.prirofen.android.vpn

/**
 * restriction defaults to NONE, so an app built without one counts as excludable.
 */
data class RoutingApp(
    val packageName: String,
    val label: String,
    val restriction: RoutingAppRestriction = RoutingAppRestriction.NONE,
) {
    /** `true` when this app has no routing restriction. */
    val canExclude: Boolean
        get() = restriction == RoutingAppRestriction.NONE
}
