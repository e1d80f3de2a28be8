package io.prirofen.android.vpn

/**
 * Unavailable is a single object. Available always carries an interface snapshot.
 */
sealed interface InterfacePublication {
    data class Available(val snapshot: UnderlyingInterface) : InterfacePublication
    data object Unavailable : InterfacePublication
}
