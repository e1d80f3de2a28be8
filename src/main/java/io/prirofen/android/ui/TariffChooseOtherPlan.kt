package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class TariffChooseOtherPlan(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Pops through popTariffRoute() using the live MutableState, not a snapshot.
        popTariffRoute(routeStack)
    }
}
