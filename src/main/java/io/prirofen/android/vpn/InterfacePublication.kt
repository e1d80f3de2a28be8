/*
 * Either an available underlying-interface snapshot or a marker that none exists.
 */
package io.prirofen.android.vpn

internal sealed interface InterfacePublication {
    data class Available(val snapshot: UnderlyingInterface) : InterfacePublication
    data object Unavailable : InterfacePublication
}
