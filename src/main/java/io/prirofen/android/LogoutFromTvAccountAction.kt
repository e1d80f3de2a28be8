/*
 * Invokes the activity's logout, the same call as LogoutAction.
 */
package io.prirofen.android

class LogoutFromTvAccountAction(private val receiver: MainActivity) {
    operator fun invoke() = receiver.logout()
}
