/*
 * When disposed, reports the server list as hidden by calling the current callback with false.
 */
package io.prirofen.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ServerListHiddenOnDispose(
    private val onServerListVisibilityChange: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    /**
     * The callback is read at dispose time, so the latest one held in the State is used.
     */
    override fun dispose() {
        onServerListVisibilityChange.value.invoke(false)
    }
}
