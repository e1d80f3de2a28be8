package io.prirofen.android

/**
 * Makes the same logout call as LogoutAction and LogoutFromTvAccountAction.
 */
class LogoutFromSettingsAction(private val receiver: MainActivity) {
    operator fun invoke() = receiver.logout()
}
