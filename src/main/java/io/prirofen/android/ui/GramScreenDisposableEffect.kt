package io.prirofen.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * The callback is read through State when disposed, so the newest one reports server visibility as
 * false.
 */
class GramScreenDisposableEffect(
    private val reportServerVisibilityDelegate: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        reportServerVisibilityDelegate.value.invoke(false)
    }
}
