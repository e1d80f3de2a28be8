package io.prirofen.android

import io.prirofen.android.access.NativeAccess

/**
 * Makes the same cancelLogin call as CancelLoginAction and CancelLoginFromTariffsAction.
 */
internal class CancelLoginPromptAction(private val receiver: NativeAccess) {
    operator fun invoke() = receiver.cancelLogin()
}
