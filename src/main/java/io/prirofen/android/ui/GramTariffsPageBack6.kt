package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class GramTariffsPageBack6(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Delegates to back(); the stack is read when invoked, not captured.
        back(routeStack)
    }
}
