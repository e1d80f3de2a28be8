/*
 * Wraps message clearing on NativeAccess in a no-argument function value that forwards each call.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class ClearMessageFunction(
    private val receiver: NativeAccess,
) : () -> Unit {

    override fun invoke() {
        receiver.clearMessage()
    }
}
