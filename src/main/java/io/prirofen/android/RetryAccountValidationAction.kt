/*
 * Forwards invocation to the NativeAccess retryAccountValidation call.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class RetryAccountValidationAction(private val receiver: NativeAccess) {
    operator fun invoke() = receiver.retryAccountValidation()
}
