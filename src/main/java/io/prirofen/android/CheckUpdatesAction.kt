/*
 * Forwards invocation to the activity's checkUpdates call.
 */
package io.prirofen.android

class CheckUpdatesAction(private val receiver: MainActivity) {
    operator fun invoke() = receiver.checkUpdates()
}
