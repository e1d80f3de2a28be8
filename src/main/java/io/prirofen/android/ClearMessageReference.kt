/*
 * Function object bound to one NativeAccess receiver; invoking it calls clearMessage() there.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class ClearMessageReference(private val receiver: NativeAccess) : () -> Unit {
    override fun invoke() = receiver.clearMessage()
}
