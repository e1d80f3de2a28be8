/*
 * Function object bound to one NativeAccess receiver; invoking it calls dismissPurchaseLogin() on
 * that receiver.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class DismissPurchaseLoginReference(private val receiver: NativeAccess) : () -> Unit {
    override fun invoke() = receiver.dismissPurchaseLogin()
}
