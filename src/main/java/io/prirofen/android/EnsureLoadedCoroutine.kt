/*
 * Suspending function object that ignores its scope and calls NativePlans.ensureLoaded() on each
 * invocation.
 */
package io.prirofen.android

import io.prirofen.android.access.NativePlans
import kotlinx.coroutines.CoroutineScope

internal class EnsureLoadedCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NativePlans.ensureLoaded()
    }
}
