package io.prirofen.android

/**
 * Makes the same logout call as LogoutAction and LogoutFromSettingsAction.
 */
class LogoutFromHomeAction(private val receiver: MainActivity) {
    operator fun invoke() = receiver.logout()
}
