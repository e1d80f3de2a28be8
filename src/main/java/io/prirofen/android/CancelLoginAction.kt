/*
 * Wraps a NativeAccess cancelLogin call as an invokable object.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class CancelLoginAction(private val receiver: NativeAccess) {
    operator fun invoke() = receiver.cancelLogin()
}
