package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class TariffPlanPageBack(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Delegates to popTariffRoute(); the stack is read when invoked, not captured.
        popTariffRoute(routeStack)
    }
}
