/*
 * Shows a plan picker whose selection and navigation survive recreation. Catalog plans are sorted
 * by duration and a recommended plan is derived. The chosen plan id lives in saveable state, and a
 * launched effect revisits it whenever the plan ids, the pending purchase or the sign-in flag
 * change. A saveable stack of route names is shared by the back handler and the content, which is
 * rendered under a saveable state keyed by the current route.
 */
package io.prirofen.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.PlanCatalogState

@Composable
fun GramTariffsPage(
    catalog: PlanCatalogState,
    access: AccessState,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onOpenBilling: (String) -> Unit = {},
    onCancelLogin: () -> Unit = {},
    onDetailVisible: (Boolean) -> Unit = {},
) {
    // Sorting reruns only when the plans list changes, and a missing catalog gives an empty list.
    val plans = remember(catalog.catalog?.plans) {
        (catalog.catalog?.plans ?: emptyList()).sortedBy { it.terms.durationDays }
    }
    val activePlan = if (subscriptionIsActive(access)) access.activePlan else null
    // Fallback order is the active plan, then the first base plan, then the shortest plan. With
    // 30-, 90- and 365-day plans, no active one and 90 as base, the result is 90.
    val recommendedPlan = plans.firstOrNull { it.terms.id == activePlan?.id }
        ?: plans.firstOrNull { it.isBase }
        ?: plans.firstOrNull()
    var selectedPlanId by rememberSaveable {
        // A pending purchase plan outranks the recommendation for the first selection.
        mutableStateOf(access.pendingPurchasePlan ?: recommendedPlan?.terms?.id)
    }
    // Starts false when plans are not loaded yet, so the effect can fill in the recommendation
    // later.
    var selectionInitialized by rememberSaveable { mutableStateOf(selectedPlanId != null) }
    // Last seen pending plan and sign-in flag, kept so the effect can detect transitions rather
    // than current values.
    var previousPending by rememberSaveable { mutableStateOf(access.pendingPurchasePlan) }
    var previousSignedIn by rememberSaveable { mutableStateOf(access.signedIn) }
    // Saveable stack of route names; the last entry is the visible route.
    val routeStackState = rememberSaveable { mutableStateOf(arrayListOf("ROOT")) }
    var routeStack by routeStackState
    // The stack is never emptied here, and ROOT is always its base.
    val route = TariffRoute.valueOf(routeStack.last())
    val selectedPlan = plans.firstOrNull { it.terms.id == selectedPlanId }
    val saveableStateHolder = rememberSaveableStateHolder()
    val currentOnDetailVisible = rememberUpdatedState(onDetailVisible)
    val planIds = plans.map { it.terms.id }
    LaunchedEffect(planIds, access.pendingPurchasePlan, access.signedIn) {
        when {
            // A newly arrived pending plan overrides any user choice.
            access.pendingPurchasePlan != null && access.pendingPurchasePlan != previousPending -> {
                selectedPlanId = access.pendingPurchasePlan
                selectionInitialized = true
            }
            // On sign-out with no renewal or pending plan, selection and navigation reset to the
            // root.
            previousSignedIn && !access.signedIn &&
                !access.renewalRequired && access.pendingPurchasePlan == null -> {
                selectedPlanId = recommendedPlan?.terms?.id
                selectionInitialized = selectedPlanId != null
                routeStack = arrayListOf("ROOT")
            }
            // Otherwise the recommendation is applied once, as soon as one exists.
            !selectionInitialized -> {
                recommendedPlan?.let {
                    selectedPlanId = it.terms.id
                    selectionInitialized = true
                }
            }
        }
        // Recorded after every branch so the next run compares against this one.
        previousPending = access.pendingPurchasePlan
        previousSignedIn = access.signedIn
    }
    BackHandler(enabled = route != TariffRoute.ROOT, onBack = TariffRouteBack(routeStackState))
    SideEffect { reportDetailVisible(route, currentOnDetailVisible) }
    DisposableEffect(Unit) { GramTariffsDisposeEffect(currentOnDetailVisible) }
    saveableStateHolder.SaveableStateProvider(route.name) {
        // Once selectionInitialized is true, onSelectPlan never clears it. Purchase does nothing
        // while no plan is selected.
        GramTariffsContent(
            route = route,
            catalog = catalog,
            access = access,
            plans = plans,
            allPlans = plans,
            selectedPlan = selectedPlan,
            activePlan = activePlan,
            onSelectPlan = { planId, keepSelection ->
                if (selectedPlanId != planId) selectedPlanId = planId
                selectionInitialized = selectionInitialized || keepSelection
            },
            onPurchase = { selectedPlanId?.let { onOpenBilling(it) } },
            onRefresh = onRefresh,
            onLogin = onLogin,
            onCancelLogin = onCancelLogin,
            routeStack = routeStackState,
        )
    }
}
