/*
 * Ends a Compose disposable effect by reporting the screen as not visible.
 */
package io.prirofen.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class GramTvScreenDisposable(
    private val reportVisibilityDelegate: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State when disposal happens, so the latest callback gets false.
        val onVisibilityChanged = reportVisibilityDelegate.value
        onVisibilityChanged(false)
    }
}
