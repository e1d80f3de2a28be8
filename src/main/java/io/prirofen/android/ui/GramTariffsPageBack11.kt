package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class GramTariffsPageBack11(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Pops through back() using the live MutableState, not a snapshot.
        back(routeStack)
    }
}
