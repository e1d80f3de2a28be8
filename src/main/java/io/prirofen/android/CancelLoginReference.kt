/*
 * Function object bound to one NativeAccess receiver; invoking it calls cancelLogin() there.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class CancelLoginReference(private val receiver: NativeAccess) : () -> Unit {
    override fun invoke() = receiver.cancelLogin()
}
