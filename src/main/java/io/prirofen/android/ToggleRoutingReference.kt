package io.prirofen.android

import io.prirofen.android.vpn.AppRouting

/**
 * Arguments pass through in order, the package name first and then the excluded flag.
 */
internal class ToggleRoutingReference(private val receiver: AppRouting) : (String, Boolean) -> Unit {
    override fun invoke(packageName: String, excluded: Boolean) = receiver.toggle(packageName, excluded)
}
