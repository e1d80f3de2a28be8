/*
 * Forwards invocation to the NativeAccess refreshTvCheckout call.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class RefreshTvCheckoutAction(private val receiver: NativeAccess) {
    operator fun invoke() = receiver.refreshTvCheckout()
}
