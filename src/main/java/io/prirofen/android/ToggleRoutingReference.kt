package io.prirofen.android

import io.prirofen.android.vpn.AppRouting

/**
 * Arguments pass through in order, the id first and then the enabled flag.
 */
internal class ToggleRoutingReference(private val receiver: AppRouting) : (String, Boolean) -> Unit {
    override fun invoke(id: String, enabled: Boolean) = receiver.toggle(id, enabled)
}
