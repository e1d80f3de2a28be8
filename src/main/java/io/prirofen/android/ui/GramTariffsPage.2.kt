package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import io.prirofen.android.access.PlanCatalogState
import io.prirofen.android.access.PlanTerms

private fun searchText(state: MutableState<String>): String = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun queryText(state: MutableState<String>): String = state.value

private fun isPending(state: MutableState<Boolean>): Boolean = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun backStack(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value
private fun setBackStack(state: MutableState<ArrayList<String>>, value: ArrayList<String>) { state.value = value }

fun back(state: MutableState<ArrayList<String>>) {
    // The first entry is never popped, so back on the root does nothing. A new list is assigned
    // instead of mutating the old one, so the state holder receives a changed value.
    if (backStack(state).size > 1) setBackStack(state, ArrayList(backStack(state).dropLast(1)))
}

private fun navigate(route: TariffRoute, state: MutableState<ArrayList<String>>, target: TariffRoute) {
    // Navigating to the route already shown is skipped, so repeated taps push no duplicates.
    // Entries are stored by enum name.
    if (target != route) setBackStack(state, ArrayList(backStack(state) + target.name))
}

private fun invokeOnBack(route: TariffRoute, state: State<(Boolean) -> Unit>) {
    // Passes true on every route except ROOT.
    onBackChanged(state)(route != TariffRoute.ROOT)
}

@Composable
private fun gramTariffsPageContent(
    route: TariffRoute,
    catalog: PlanCatalogState,
    access: AccessState,
    balances: List<String>,
    selectedPlan: CatalogPlan?,
    selectedTerms: PlanTerms?,
    search: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    onLogin: () -> Unit,
    onRefresh: () -> Unit,
    onPaymentSelectionMethod: () -> Unit,
    paymentBack: MutableState<ArrayList<String>>,
    onConfirmPlan: (String) -> Unit,
) {
    // Every detail route's back action pops exactly one entry from paymentBack.
    when (route) {
        TariffRoute.ROOT -> {
            val currentSearch = searchText(search)
            // Any edit to the text also marks the search as open.
            val onSearchChanged = remember(search, searchOpen) { { value: String -> setSearchText(search, value); setOpen(searchOpen, true) } }
            // With no selected plan the click does nothing.
            val onPlanClick = remember(selectedPlan, route, paymentBack) { { if (selectedPlan != null) navigate(route, paymentBack, TariffRoute.PLAN) } }
            val onSubscriptionClick = remember(route, paymentBack) { { navigate(route, paymentBack, TariffRoute.SUBSCRIPTION) } }
            val onBenefitsClick = remember(route, paymentBack) { { navigate(route, paymentBack, TariffRoute.BENEFITS) } }
            val onPaymentClick = remember(route, paymentBack) { { navigate(route, paymentBack, TariffRoute.PAYMENT) } }
            TariffRootPage(catalog, access, balances, selectedPlan, currentSearch, selectedTerms, onSearchChanged, onLogin, onRefresh, onPaymentSelectionMethod, onPlanClick, onSubscriptionClick, onBenefitsClick, onPaymentClick)
        }
        // Confirm goes through only when the catalog has loaded without error, access is neither
        // busy nor waiting for login, and the id matches the selected plan's terms id. Otherwise
        // the tap is dropped.
        TariffRoute.PLAN -> TariffDetailPage(
            title = "Ваш выбор", testTag = "tariffs-plan-page", onBack = remember(paymentBack) { { back(paymentBack) } }, content = { TariffPlanReview(catalog, access, selectedPlan, onLogin, onRefresh, onPaymentSelectionMethod, remember(catalog, access, selectedPlan, onConfirmPlan) { { id: String -> if (!catalog.loading && catalog.error == null && !access.busy && !access.waitingForLogin && selectedPlan?.terms?.id == id) onConfirmPlan(id) } }, remember(route, paymentBack) { { navigate(route, paymentBack, TariffRoute.PAYMENT) } }, remember(paymentBack) { { back(paymentBack) } }) },
        )
        TariffRoute.SUBSCRIPTION -> TariffDetailPage("Моя подписка", "tariffs-subscription-page", remember(paymentBack) { { back(paymentBack) } }, { TariffSubscriptionDetails(access, onRefresh, onPaymentSelectionMethod) })
        TariffRoute.PAYMENT -> TariffDetailPage("Оплата и продление", "tariffs-payment-page", remember(paymentBack) { { back(paymentBack) } }, { TariffPaymentDetails() })
        TariffRoute.BENEFITS -> TariffDetailPage("Что входит", "tariffs-benefits-page", remember(paymentBack) { { back(paymentBack) } }, { TariffBenefitsDetails(selectedPlan?.terms) })
    }
}
