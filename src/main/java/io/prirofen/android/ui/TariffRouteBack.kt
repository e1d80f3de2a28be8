package io.prirofen.android.ui

import androidx.compose.runtime.MutableState

internal class TariffRouteBack(
    private val routeStack: MutableState<ArrayList<String>>
): () -> Unit {
    override fun invoke() {
        // Holds the MutableState itself, so popTariffRoute() sees the current stack.
        popTariffRoute(routeStack)
    }
}
