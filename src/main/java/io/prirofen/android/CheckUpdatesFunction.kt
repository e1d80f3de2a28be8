/*
 * Exposes the activity's update check as a no-argument function value.
 */
package io.prirofen.android

internal class CheckUpdatesFunction(
    private val receiver: MainActivity,
) : () -> Unit {

    override fun invoke() {
        receiver.checkUpdates()
    }
}
