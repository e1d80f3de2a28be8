/*
 * Suspending function object that ignores its scope and calls NativeAccess.activate() on each
 * invocation.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess
import kotlinx.coroutines.CoroutineScope

internal class ActivateCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NativeAccess.activate()
    }
}
