/*
 * Result of one reducer event: selection change, publication, recovery signal.
 */
package io.prirofen.android.vpn

internal data class UnderlyingNetworkEffect(
    val selectionChanged: Boolean = false,
    val publication: InterfacePublication? = null,
    val recoveryAvailable: Boolean? = null,
)
