package io.prirofen.android.vpn

/**
 * Connection modes; while AUTO is connected, the active server is preferred for transport
 * switches.
 */
enum class VpnConnectionMode {
    MANUAL,
    AUTO,
}
