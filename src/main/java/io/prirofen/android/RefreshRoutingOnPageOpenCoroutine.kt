package io.prirofen.android

import io.prirofen.android.vpn.AppRouting
import kotlinx.coroutines.CoroutineScope

internal class RefreshRoutingOnPageOpenCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * Works like RefreshRoutingOnResumeCoroutine, refreshing through AppRouting for the given activity.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        AppRouting.refresh(activity)
    }
}
