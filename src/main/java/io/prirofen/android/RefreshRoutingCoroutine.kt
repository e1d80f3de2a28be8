package io.prirofen.android

import io.prirofen.android.vpn.AppRouting
import kotlinx.coroutines.CoroutineScope

internal class RefreshRoutingCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored, and the refresh runs in the calling coroutine and its context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        AppRouting.refresh(activity)
    }
}
