/*
 * Single-argument function object forwarding its string unchanged to selectServer() on the bound
 * NativeAccess.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class SelectServerReference(private val receiver: NativeAccess) : (String) -> Unit {
    override fun invoke(value: String) = receiver.selectServer(value)
}
