package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class GramTariffsPageBack10(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Holds the MutableState itself, so back() sees the current stack.
        back(routeStack)
    }
}
