/*
 * Suspending function object that ignores its scope and passes the activity given at construction
 * to AppRouting.apply.
 */
package io.prirofen.android

import io.prirofen.android.vpn.AppRouting
import kotlinx.coroutines.CoroutineScope

internal class ApplyRoutingCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppRouting.apply(activity)
    }
}
