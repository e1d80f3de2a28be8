package io.prirofen.android.vpn

/** Reason an app can or cannot be excluded from routing. */
enum class RoutingAppRestriction {
    /**
     * Only NONE makes RoutingApp.canExclude true. Every other value blocks exclusion.
     */
    NONE,
    GRAM_VPN,
    SYSTEM_UID,
    SHARED_UID,
    UNAVAILABLE,
}
