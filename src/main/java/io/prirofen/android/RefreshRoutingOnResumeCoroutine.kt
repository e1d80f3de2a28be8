/*
 * Suspending function object that ignores its scope and calls AppRouting.refresh with the activity
 * given at construction.
 */
package io.prirofen.android

import io.prirofen.android.vpn.AppRouting
import kotlinx.coroutines.CoroutineScope

internal class RefreshRoutingOnResumeCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppRouting.refresh(activity)
    }
}
