/*
 * On dispose, calls the callback currently held in detailCallback with false, not one captured
 * earlier.
 */
package io.prirofen.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class GramTariffsDisposeEffect(
    private val detailCallback: State<(Boolean) -> Unit>
): DisposableEffectResult {
    override fun dispose() {
        detailCallback.value(false)
    }
}
