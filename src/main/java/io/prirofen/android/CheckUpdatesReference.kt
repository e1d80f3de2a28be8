/*
 * Function object bound to one MainActivity; invoking it calls checkUpdates() on that activity.
 */
package io.prirofen.android

internal class CheckUpdatesReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.checkUpdates()
}
