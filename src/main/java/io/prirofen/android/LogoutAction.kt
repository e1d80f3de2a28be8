/*
 * Forwards invocation to the activity's logout call.
 */
package io.prirofen.android

class LogoutAction(private val receiver: MainActivity) {
    operator fun invoke() = receiver.logout()
}
