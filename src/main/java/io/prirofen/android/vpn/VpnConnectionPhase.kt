package io.prirofen.android.vpn

/**
 * Named connection phases; this enum defines no ordering or transitions between them.
 */
enum class VpnConnectionPhase {
    STARTING,
    WAITING_FOR_NETWORK,
    RECONNECTING,
    RETRYING,
    VERIFYING,
    SWITCHING,
}
