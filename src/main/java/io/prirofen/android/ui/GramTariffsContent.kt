/*
 * Renders the tariffs section: a root page with the plan list and four detail pages, chosen by a
 * `TariffRoute` and backed by a back stack of route names kept in a `MutableState`.
 * `GramTariffsContent` picks the page for the current route. Root-page taps push route names
 * through `navigate`, and `popTariffRoute` removes them. Catalog, access and selection state come
 * in from the caller and are only read here. The caller's callbacks receive user intent: plan
 * taps, checkout, refresh and login. Helpers turn `AccessState` fields into status text and format
 * prices, dates and Russian plural forms.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import io.prirofen.android.access.PlanCatalogState
import io.prirofen.android.access.PlanTerms
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// An unparseable or missing expiry date counts as not active.
internal fun subscriptionIsActive(access: AccessState, now: Instant = Instant.now()): Boolean {
    // All four flags must agree before the expiry is checked. `isAfter` is strict, so an expiry
    // exactly equal to `now` already counts as not active. The optional `now` parameter lets a
    // caller pin the clock; the UI uses the default.
    return access.signedIn &&
        !access.subscriptionBlocked &&
        !access.renewalRequired &&
        access.subscriptionStatus == "active" &&
        runCatching { Instant.parse(access.expiresAt).isAfter(now) }.getOrDefault(false)
}

// Formats a price given in minor units (kopecks) as rubles; whole amounts drop the fraction.
internal fun formatPlanPrice(minor: Long): String {
    // A scale of 2 turns the minor amount into an exact decimal with no floating point; for
    // example 12345 becomes 123.45.
    val value = BigDecimal.valueOf(minor, 2)
    // Russian number formatting groups thousands with a space character and uses a comma as the
    // decimal mark. For example, 123456 minor units is shown as "1 234,56 ₽".
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU"))
    // 29900 has no kopecks, so the minimum is 0 and it prints "299 ₽". 29950 keeps the minimum of
    // 2 and prints "299,50 ₽", so the trailing zero stays.
    format.minimumFractionDigits = if (minor % 100L == 0L) 0 else 2
    // The maximum matches the scale of 2 set above, so the formatter never has to round the value.
    format.maximumFractionDigits = 2
    return "${format.format(value)} ₽"
}

private fun searchText(state: MutableState<String>): String = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun queryText(state: MutableState<String>): String = state.value

private fun isPending(state: MutableState<Boolean>): Boolean = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun backStack(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value
private fun setBackStack(state: MutableState<ArrayList<String>>, value: ArrayList<String>) { state.value = value }

/**
 * Removes the top route, but never the last remaining entry, so a one-entry or empty stack is left
 * unchanged. A new list is assigned instead of editing the current one. The state write is what
 * lets readers of `routeStack` see the change.
 */
fun popTariffRoute(state: MutableState<ArrayList<String>>) {
    if (backStack(state).size > 1) setBackStack(state, ArrayList(backStack(state).dropLast(1)))
}

/**
 * Pushes `target.name` only when the target differs from the page now shown, so tapping a link to
 * the current page adds no duplicate entry. For example, a two-entry stack becomes three entries,
 * the last one being "PLAN". It does not check whether the target already sits deeper in the
 * stack.
 */
private fun navigate(route: TariffRoute, state: MutableState<ArrayList<String>>, target: TariffRoute) {
    if (target != route) setBackStack(state, ArrayList(backStack(state) + target.name))
}

/**
 * Reads the lambda out of the `State` at call time, so the most recent callback is used even if it
 * was swapped after the caller captured the `State`.
 */
private fun detailVisibleCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

/**
 * Reports `true` for every route except ROOT. For example, PLAN, SUBSCRIPTION, PAYMENT and
 * BENEFITS all report `true`.
 */
internal fun reportDetailVisible(route: TariffRoute, state: State<(Boolean) -> Unit>) {
    detailVisibleCallback(state)(route != TariffRoute.ROOT)
}

/**
 * Maps each `TariffRoute` to one page. The `when` covers all five routes shown here. ROOT gets the
 * full list screen. The four detail routes are wrapped in `TariffDetailPage`, each with its own
 * title, test tag and back handler.
 */
@Composable
internal fun GramTariffsContent(
    route: TariffRoute,
    catalog: PlanCatalogState,
    access: AccessState,
    plans: List<CatalogPlan>,
    allPlans: List<CatalogPlan>,
    selectedPlan: CatalogPlan?,
    activePlan: PlanTerms?,
    onSelectPlan: (String, Boolean) -> Unit,
    onPurchase: () -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    routeStack: MutableState<ArrayList<String>>,
) {
    // Every detail route's back action pops exactly one entry from routeStack.
    when (route) {
        // The root page receives both the visible `plans` and the full `allPlans`. Only `allPlans`
        // is used to decide whether an earlier pending choice still exists.
        TariffRoute.ROOT -> {
            // A plan chosen earlier that the catalog no longer lists is reported, not replaced.
            val chosenId = access.pendingPurchasePlan?.takeIf { id -> allPlans.none { it.terms.id == id } }
            // `selectedPlan` is a remember key, so the lambda is rebuilt whenever the selection
            // changes and always checks the current one. With no selection, the tap does nothing.
            val onPlanClick = remember(selectedPlan, route, routeStack) { { if (selectedPlan != null) navigate(route, routeStack, TariffRoute.PLAN) } }
            // These three navigation lambdas do not depend on the selection, so only the route and
            // the stack state are keys.
            val onSubscriptionClick = remember(route, routeStack) { { navigate(route, routeStack, TariffRoute.SUBSCRIPTION) } }
            val onBenefitsClick = remember(route, routeStack) { { navigate(route, routeStack, TariffRoute.BENEFITS) } }
            val onPaymentClick = remember(route, routeStack) { { navigate(route, routeStack, TariffRoute.PAYMENT) } }
            // Every tap in the root list passes `true` as the second argument of `onSelectPlan`.
            TariffRootPage(catalog, access, plans, selectedPlan, chosenId, activePlan, { id -> onSelectPlan(id, true) }, onRefresh, onLogin, onCancelLogin, onPlanClick, onSubscriptionClick, onBenefitsClick, onPaymentClick)
        }
        // The checkout lambda repeats the readiness test that enables the button in
        // `TariffPlanReview`. It also requires the id to equal the current selection. A click
        // arriving after the catalog, access or selection changed is therefore dropped rather than
        // acted on. For example, with "a" selected, `onCheckout("b")` is ignored. The keys rebuild
        // the lambda whenever any of those inputs change.
        TariffRoute.PLAN -> TariffDetailPage(
            title = "Ваш выбор", tag = "tariffs-plan-page", onBack = TariffPlanPageBack(routeStack), content = { TariffPlanReview(catalog, access, selectedPlan, onRefresh, onLogin, onCancelLogin, remember(catalog, access, selectedPlan, onPurchase) { { id: String -> if (!catalog.loading && catalog.error == null && !access.busy && !access.waitingForLogin && selectedPlan?.terms?.id == id) onPurchase() } }, remember(route, routeStack) { { navigate(route, routeStack, TariffRoute.PAYMENT) } }, TariffChooseOtherPlan(routeStack)) },
        )
        TariffRoute.SUBSCRIPTION -> TariffDetailPage("Моя подписка", "tariffs-subscription-page", TariffSubscriptionPageBack(routeStack), { TariffSubscriptionDetails(access, onLogin, onCancelLogin) })
        TariffRoute.PAYMENT -> TariffDetailPage("Оплата и продление", "tariffs-payment-page", TariffPaymentPageBack(routeStack), GramTariffsPageLambdas.paymentDetailsContent)
        // Passes null terms when nothing is selected, and `TariffBenefitsDetails` then leaves out
        // its device row.
        TariffRoute.BENEFITS -> TariffDetailPage("Что входит", "tariffs-benefits-page", TariffRouteBack(routeStack), { TariffBenefitsDetails(selectedPlan?.terms) })
    }
}

/** Whole tariffs screen: header, subscription, plan list, current selection, primary action and info rows. */
@Composable
private fun TariffRootPage(
    catalog: PlanCatalogState,
    access: AccessState,
    plans: List<CatalogPlan>,
    selected: CatalogPlan?,
    chosenId: String?,
    activePlan: PlanTerms?,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onContinue: () -> Unit,
    onSubscription: () -> Unit,
    onBenefits: () -> Unit,
    onPayment: () -> Unit
) {
    // The outer `Box` carries the page-level test tag around the whole scrolling column.
    Box(Modifier.fillMaxSize().testTag("tariffs-page")) {
        // The padding is applied after `verticalScroll`, so the insets scroll with the content
        // instead of staying fixed at the edges.
        Column(
            Modifier.fillMaxSize().testTag("tariffs-root").verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // The title takes `weight(1f)`, so the refresh button keeps its full size and the
            // heading shrinks first on narrow screens.
            Row(Modifier.fillMaxWidth().testTag("tariffs-header"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Тарифы", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.headlineLarge.copy(fontSize = 34.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp))
                // The error flag only changes the button's accessibility description, not its
                // look. Refresh stays disabled while a load is running.
                TariffRefreshAction(onRefresh, catalog.loading, catalog.error != null)
            }
            SettingsGroup(modifier = Modifier.testTag("active-subscription")) {
                // The summary and the status both come from `AccessState` through the helpers at
                // the end of this file.
                SettingsRow("Моя подписка", subscriptionSummary(access), subscriptionStatus(access), SettingsIcon.ACCOUNT, testTag = "tariffs-subscription", onClick = onSubscription)
            }
            // Shown when signed out or while waiting for login. In the waiting case the action
            // shows the waiting label and offers a cancel button.
            if (!access.signedIn || access.waitingForLogin) TariffLoginAction(access, onLogin, onCancelLogin)
            // Loading and error are checked separately, so the spinner row and the error card can
            // both appear at once.
            TariffCatalogNotice(catalog)
            if (plans.isNotEmpty()) {
                // `selectableGroup` lets accessibility services treat the plan rows as one radio
                // group.
                SettingsGroup("Выберите срок", Modifier.selectableGroup()) {
                    plans.forEachIndexed { index, plan ->
                        if (index > 0) SettingsDivider()
                        // Both flags compare plan ids, so a row can be selected and active at the
                        // same time. `TariffPlanRow` then uses the selected background.
                        val isSelected = plan.terms.id == selected?.terms?.id
                        val isActive = plan.terms.id == activePlan?.id
                        TariffPlanRow(plan, isSelected, isActive) { onSelect(plan.terms.id) }
                    }
                }
            } else if (!catalog.loading && catalog.error == null) {
                // The empty-catalog note appears only when there is no load and no error. In those
                // cases `TariffCatalogNotice` already explains why the list is empty.
                SettingsNote("Тарифы пока недоступны. Обновите каталог, чтобы посмотреть актуальные условия.", warning = true)
            }
            // The summary repeats the selected plan's name, day count, device count and formatted
            // price.
            if (selected != null) {
                SettingsGroup("Ваш выбор", Modifier.testTag("tariffs-selection-summary")) {
                    SettingsRow(
                        selected.terms.name,
                        "${dayLabel(selected.terms.durationDays)} · ${deviceLabel(selected.terms.deviceLimit)}",
                        formatPlanPrice(selected.terms.priceRubMinor)
                    )
                }
            } else if (chosenId != null) {
                // Reached only when nothing is selected and the pending plan id is missing from
                // `allPlans`.
                SettingsNote("Выбранный ранее тариф больше недоступен. Выберите доступный тариф — мы не заменяем его другим автоматически.", warning = true)
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Enabled only with a selection and no running operation or login wait.
                // `onContinue` also does nothing without a selection.
                SettingsAction(
                    "Продолжить",
                    enabled = selected != null && !access.busy && !access.waitingForLogin,
                    testTag = "tariffs-primary-action",
                    onClick = onContinue
                )
                // The hint follows the same order as the reasons the button is disabled: login
                // wait, then busy, then no selection. The neutral text appears only when the
                // button is enabled.
                SettingsNote(
                    when {
                        access.waitingForLogin -> "Дождитесь подтверждения входа."
                        access.busy -> "Дождитесь завершения текущей операции."
                        selected == null -> "Выберите доступный тариф"
                        else -> "На следующем экране — условия выбранного тарифа."
                    }
                )
            }
            // These two rows open the BENEFITS and PAYMENT routes. The divider inset lines it up
            // with the text after the row icons.
            SettingsGroup {
                SettingsRow("Что входит", "Возможности Gram VPN", icon = SettingsIcon.SHIELD, testTag = "tariffs-benefits", onClick = onBenefits)
                SettingsDivider(leadingInset = 60.dp)
                SettingsRow("Оплата и продление", "Как подключается подписка", icon = SettingsIcon.INFO, testTag = "tariffs-payment", onClick = onPayment)
            }
        }
    }
}

/**
 * Backgrounds for the selected row and for the user's active plan. When a row is both, the
 * selected one is used.
 */
private val planSelectedBg = Color(0x310B84FF)
private val planCurrentBg = Color(0x3332D74B)

@Composable
private fun TariffPlanRow(
    plan: CatalogPlan,
    selected: Boolean,
    current: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val terms = plan.terms
    // The whole card is one selectable radio-button area.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("tariff-card-${terms.id}")
            .background(if (selected) planSelectedBg else if (current) planCurrentBg else colorScheme.surface)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics {
                // Only active versus offered is set here. The selected state is announced through
                // `selectable`.
                stateDescription = if (current) "Активный тариф" else "Предложение тарифа"
            },
    ) {
        // The content runs as a `BoxWithConstraintsScope` extension so it can read `maxWidth` when
        // choosing the price layout.
        tariffPlanRowContent(terms, current, colorScheme, selected)
    }
}

// Content of a single tariff row: duration, price, selection control and active marker.
@Composable
private fun BoxWithConstraintsScope.tariffPlanRowContent(
    terms: PlanTerms,
    isActive: Boolean,
    scheme: ColorScheme,
    isSelected: Boolean,
) {
    // Narrow rows or large font scales move the price below the main row.
    val compactPrice = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.15f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weighted text column takes up the leftover width, so the price and the radio
            // button keep their natural size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // `durationLabel` turns 30, 180 and 365 days into month or year names. The second
                // line always gives the day count. For example, 180 days shows "6 месяцев" over
                // "180 дней · …".
                Text(
                    text = durationLabel(terms.durationDays),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "${dayLabel(terms.durationDays)} · ${deviceLabel(terms.deviceLimit)}",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The price appears in exactly one place. It sits in this row when there is room, or
            // under it when `compactPrice` is true.
            if (!compactPrice) {
                Text(
                    text = formatPlanPrice(terms.priceRubMinor),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            // `onClick = null` makes the radio button display only. Taps reach the row's
            // `selectable` modifier instead. The tag is set only on the selected row's button.
            RadioButton(
                selected = isSelected,
                onClick = null,
                modifier = if (isSelected) {
                    Modifier.testTag("tariff-selected-${terms.id}")
                } else {
                    Modifier
                },
            )
        }
        if (compactPrice) {
            Text(
                text = formatPlanPrice(terms.priceRubMinor),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Marks the plan that `TariffRootPage` matched against `activePlan` by id.
        if (isActive) {
            Text(
                text = "Ваш активный тариф",
                color = scheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("tariff-active-${terms.id}"),
            )
        }
    }
}

// Review screen for the selected plan: its terms and price, followed by the refresh,
// checkout, login and payment-info actions.
@Composable
private fun TariffPlanReview(
    state: PlanCatalogState,
    access: AccessState,
    plan: CatalogPlan?,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
    onCheckout: (String) -> Unit,
    onPayment: () -> Unit,
    onChoose: () -> Unit,
) {
    // Without a plan, the page shows a warning, a choose-plan action, and a disabled checkout
    // action. The disabled action uses the same test tag as the live one in the other branch.
    if (plan == null) {
        SettingsNote(
            "\u042d\u0442\u043e\u0442 \u0442\u0430\u0440\u0438\u0444 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u0441\u043f\u0438\u0441\u043a\u0443 \u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435.",
            warning = true,
        )
        // Choosing goes through `onChoose`, which here is whatever `TariffChooseOtherPlan`
        // returns.
        SettingsAction(
            text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0442\u0430\u0440\u0438\u0444",
            testTag = "tariffs-choose-plan",
            onClick = onChoose,
        )
        SettingsAction(
            text = "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043e\u043f\u043b\u0430\u0442\u0435",
            enabled = false,
            testTag = "tariffs-checkout-action",
            onClick = {},
        )
    } else {
        val selectedTerms = plan.terms
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsIconTile(icon = SettingsIcon.SHIELD, size = 48.dp)
            Text(
                text = selectedTerms.name,
                modifier = Modifier.testTag("tariffs-plan-name"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = formatPlanPrice(selectedTerms.priceRubMinor),
                modifier = Modifier.testTag("tariffs-plan-total"),
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontSize = 36.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                text = "Один платёж за весь срок",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Non-null only for 180- or 365-day plans whose `baseMonths` matches; see
            // `monthlyPrice`.
            val monthlyValue = monthlyPrice(plan)
            if (monthlyValue != null) {
                Text(
                    text = "≈ ${formatPlanPrice(monthlyValue)} / мес.",
                    modifier = Modifier.testTag("tariffs-plan-monthly"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The divisor in this note is `plan.baseMonths`, which `monthlyPrice` has just
                // confirmed equals the month count it used.
                SettingsNote(
                    "Для сравнения: полная стоимость разделена на ${plan.baseMonths} месяцев. Сумма округлена; это не ежемесячное списание.",
                )
            }
        }
        SettingsGroup(title = "Условия") {
            SettingsRow("Срок доступа", null, dayLabel(selectedTerms.durationDays), testTag = "tariffs-plan-duration")
            SettingsDivider()
            SettingsRow("Устройства", null, deviceLabel(selectedTerms.deviceLimit), testTag = "tariffs-plan-devices")
        }
        // The renewal text depends on `subscriptionIsActive` at the moment of composition, not at
        // the time of payment.
        SettingsNote(
            if (subscriptionIsActive(access)) {
                "При продлении оставшиеся активные дни сохраняются: срок выбранного тарифа добавится к текущей подписке."
            } else {
                "Если на момент оплаты подписка активна, оставшиеся дни сохранятся. Если срок уже закончился, новый срок начнётся после подтверждения оплаты."
            },
        )
        // Warns only when signed in and the account has more devices than the plan allows. An
        // equal count passes. For example, 3 devices against a limit of 2 shows the warning.
        if (access.signedIn && access.deviceCount > selectedTerms.deviceLimit) {
            SettingsNote(
                "В аккаунте ${deviceLabel(access.deviceCount)}, а выбранный тариф рассчитан на ${deviceLabel(selectedTerms.deviceLimit)}. Проверьте состав устройств в личном кабинете перед оплатой.",
                warning = true,
            )
        }
    }
    // Catalog loading and error notices appear whether or not a plan is present.
    TariffCatalogNotice(state)

    // Refresh is disabled only while loading. The label has three forms: loading, after an error,
    // and idle.
    TextButton(
        onClick = onRefresh,
        enabled = !state.loading,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("tariffs-refresh"),
    ) {
        Text(
            when {
                state.loading -> "\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0442\u0430\u0440\u0438\u0444\u044b"
                state.error != null -> "\u041f\u043e\u043f\u0440\u043e\u0431\u043e\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430"
                else -> "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b"
            },
        )
    }

    if (plan != null) {
        val selectedPlan = plan
        // This test matches the guard in `GramTariffsContent`'s PLAN branch, so the enabled state
        // and click handling agree. Being signed in is not required. The signed-out case only
        // changes the label.
        val offerReady = !state.loading && state.error == null && !access.busy && !access.waitingForLogin
        // The label order is: login wait, busy, signed in with this plan already pending, signed
        // in, and finally signed out.
        val checkoutLabel = when {
            access.waitingForLogin -> "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0432\u0445\u043e\u0434\u0430"
            access.busy -> "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026"
            // Compares the selected plan with `pendingPurchasePlan`, so a checkout already started
            // for this plan gets its own label.
            access.signedIn && selectedPlan.terms.id == access.pendingPurchasePlan -> "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043e\u043f\u043b\u0430\u0442\u0443"
            access.signedIn -> "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043e\u043f\u043b\u0430\u0442\u0435"
            else -> "\u0412\u043e\u0439\u0442\u0438 \u0438 \u043e\u043f\u043b\u0430\u0442\u0438\u0442\u044c"
        }
        // The click passes this plan's id. The PLAN-branch guard can then reject it if the
        // selection has changed in the meantime.
        SettingsAction(
            text = checkoutLabel,
            enabled = offerReady,
            testTag = "tariffs-checkout-action",
            onClick = remember(onCheckout, selectedPlan) { { onCheckout(selectedPlan.terms.id) } },
        )
        // The browser note depends only on the catalog being loaded without error. Otherwise the
        // user is asked to refresh first.
        if (!state.loading && state.error == null) {
            SettingsNote(
                "Оформление продолжится в браузере. Подписка подключится после подтверждения оплаты.",
            )
        } else {
            SettingsNote(
                "Перед оплатой нужно обновить условия тарифа. Дождитесь загрузки или повторите попытку.",
                warning = true,
            )
        }
    }
    // The same condition as on the root page: signed out, or still waiting for login confirmation.
    if (!(access.signedIn && !access.waitingForLogin)) {
        TariffLoginAction(
            access,
            onLogin,
            onCancelLogin,
        )
    }

    // Opens the PAYMENT route through `onPayment`, like the matching row on the root page.
    SettingsGroup {
        SettingsRow(
            title = "\u041e\u043f\u043b\u0430\u0442\u0430 \u0438 \u043f\u0440\u043e\u0434\u043b\u0435\u043d\u0438\u0435",
            subtitle = "\u041f\u043e\u0440\u044f\u0434\u043e\u043a \u043e\u043f\u043b\u0430\u0442\u044b \u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0441\u0440\u043e\u043a\u0430",
            icon = SettingsIcon.INFO,
            testTag = "tariffs-payment",
            onClick = onPayment,
        )
    }
}

private fun tariffPlanReviewSelect(
    onPlanSelected: (String) -> Unit,
    plan: CatalogPlan,
) {
    onPlanSelected(plan.terms.id)
}

@Composable
private fun TariffSubscriptionDetails(
    access: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
) {
    // Computed once, and used below to pick the label for the expiry row.
    val subscriptionActive = subscriptionIsActive(access)
    SettingsNote(subscriptionStatus(access))
    // The signed-out branch explains why, offers login, and returns early, so no subscription
    // groups are drawn.
    if (!access.signedIn) {
        SettingsNote(
            when {
                // Renewal for the user's own account comes first, then renewal through a
                // subscription owner, then invited access, then a plain sign-in prompt.
                access.renewalRequired && access.renewalAccount ->
                    "Подтвердите вход, чтобы увидеть подписку своего аккаунта."
                access.renewalRequired ->
                    "Подтвердите VPN-доступ у владельца подписки. Его аккаунт не открывается на этом устройстве."
                access.invitedAccess ->
                    "На устройстве используется доступ по приглашению. Подпиской управляет её владелец."
                else ->
                    "Войдите в аккаунт, чтобы увидеть подписку, срок действия и количество устройств."
            },
        )
        TariffLoginAction(access, onLogin, onCancelLogin)
        return
    }
    SettingsGroup("Текущая подписка") {
        SettingsRow(title = "Состояние", value = subscriptionStatus(access))
        // The expiry row appears only when `expiresAt` is non-null. A blank or unparseable value
        // shows `subscriptionDate`'s fallback text.
        access.expiresAt?.let { expiresAt ->
            SettingsDivider()
            SettingsRow(
                title = if (subscriptionActive) "Действует до" else "Срок действия",
                value = subscriptionDate(expiresAt),
                testTag = "tariffs-subscription-expiry",
            )
        }
        SettingsDivider()
        // The device count and limit are shown as raw numbers, without the plural helper.
        SettingsRow(
            title = "Устройства",
            value = "${access.deviceCount} из ${access.deviceLimit}",
            testTag = "tariffs-subscription-devices",
        )
    }
    // The block passed to `let` ends in a `SettingsNote` call, which returns Unit and never null.
    // The `?:` note therefore appears only when `activePlan` is null.
    access.activePlan?.let { plan ->
        SettingsGroup("Сохранённые условия") {
            SettingsRow(title = "Тариф", value = plan.name)
            SettingsDivider()
            SettingsRow(
                title = "Цена тарифа",
                value = formatPlanPrice(plan.priceRubMinor),
                testTag = "tariffs-paid-price",
            )
            SettingsDivider()
            SettingsRow(title = "Срок тарифа", value = dayLabel(plan.durationDays))
            SettingsDivider()
            SettingsRow(title = "Лимит тарифа", value = deviceLabel(plan.deviceLimit))
        }
        SettingsNote(
            "Здесь показаны условия вашей подписки. Новые предложения и их цены находятся в списке тарифов.",
        )
    } ?: SettingsNote(
        "Подробные условия тарифа пока недоступны. Срок и устройства показаны по данным вашего аккаунта.",
    )
    // The message depends on why access is blocked. An expired status comes first, then revoked,
    // then a general case.
    if (access.subscriptionBlocked) {
        when {
            // An "active" status whose expiry has already passed is treated like an expired one.
            access.subscriptionStatus == "expired" ||
                (access.subscriptionStatus == "active" &&
                    runCatching { !Instant.parse(access.expiresAt).isAfter(Instant.now()) }.getOrDefault(false)) ->
                SettingsNote(
                    "Устройство сохранено. После продления подписки доступ загрузится автоматически.",
                    warning = true,
                )
            access.subscriptionStatus == "revoked" -> SettingsNote(
                "Подписка отключена. Проверьте её состояние и условия доступа в личном кабинете.",
                warning = true,
            )
            else -> SettingsNote(
                "Доступ сейчас недоступен. Проверьте состояние подписки в личном кабинете.",
                warning = true,
            )
        }
    }
    // Only signed-in users reach this line, so it covers a signed-in account that is still waiting
    // for a login confirmation.
    if (access.waitingForLogin) {
        TariffLoginAction(access, onLogin, onCancelLogin)
    }
}

@Composable
internal fun TariffPaymentDetails() {
    // The step and renewal rows come from shared content lambdas rather than being built here.
    SettingsNote(
        "Оплата проходит в браузере. Вы видите условия до подтверждения платежа.",
    )
    SettingsGroup("Как оплатить", content = GramTariffsPageLambdas.paymentStepsContent)
    SettingsGroup("Продление", content = GramTariffsPageLambdas.renewalRowsContent)
}

@Composable
private fun TariffBenefitsDetails(terms: PlanTerms?) {
    SettingsNote(
        text = "Возможности приложения для вашего VPN-доступа."
    )
    SettingsGroup(modifier = Modifier.testTag("tariff-benefits")) {
        // The device row is drawn only when a plan is selected. It takes its divider along with
        // it, so the list stays evenly separated either way.
        if (terms != null) {
            SettingsRow(
                title = "Устройства",
                subtitle = "Выбранный тариф: ${deviceLabel(terms.deviceLimit)}. Срок доступа — ${dayLabel(terms.durationDays)}.",
                icon = SettingsIcon.ACCOUNT
            )
            SettingsDivider(leadingInset = 60.dp)
        }
        SettingsRow(
            title = "Шифрованное подключение",
            subtitle = "VPN-соединение с сервером из вашего доступа.",
            icon = SettingsIcon.SHIELD
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Выбор подключения",
            subtitle = "Автоматический режим или ручной выбор доступного сервера и протокола.",
            icon = SettingsIcon.CONNECTION
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Приложения без VPN",
            subtitle = "Выберите приложения, которые будут подключаться напрямую. При системной блокировке без VPN для них действуют ограничения Android.",
            icon = SettingsIcon.APPS
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Постоянная защита",
            subtitle = "Постоянный VPN и блокировка соединений без VPN настраиваются в Android.",
            icon = SettingsIcon.SHIELD
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Диагностика подключения",
            subtitle = "Подготовьте и просмотрите отчёт о подключении, прежде чем поделиться им.",
            icon = SettingsIcon.DIAGNOSTICS
        )
    }
    SettingsNote(
        text = "Доступные серверы и протоколы зависят от вашего VPN-доступа. Проверить их можно в настройках подключения."
    )
}

/**
 * Shared shell for tariff detail pages: the header sits above the scrolling column, and the
 * caller's content runs in that column's scope.
 */
@Composable
private fun TariffDetailPage(
    title: String,
    tag: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // BoxWithConstraints gives the shell the height it checks for a compact header.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .testTag(tag)
    ) {
        // The shell pins the header unless the page is too short, and scrolls the caller's content.
        tariffDetailContent(tag, title, onBack, content)
    }
}

@Composable
private fun BoxWithConstraintsScope.tariffDetailContent(
    testTag: String,
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // On short screens the header scrolls with the content instead of staying pinned.
    val compactHeader = maxHeight < 260.dp
    // A tall page pins the header above the scrolling area. A short one moves it into the scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        if (!compactHeader) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp, bottom = 20.dp),
            ) {
                SettingsPageHeader(title = title, onBack = onBack, backTag = "tariffs-detail-back")
            }
        }
        // `weight(1f)` makes the scroll area fill the height left under a pinned header. The small
        // top padding applies only when the header sits inside it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("$testTag-content")
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(
                    top = if (compactHeader) 4.dp else 0.dp,
                    bottom = 28.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // In compact mode the header is the first scrolling item, ahead of the caller's
            // content.
            if (compactHeader) {
                SettingsPageHeader(title = title, onBack = onBack, backTag = "tariffs-detail-back")
            }
            content()
        }
    }
}

@Composable
private fun TariffCatalogNotice(
    state: PlanCatalogState,
) {
    // The loading text tells a first load apart from a refresh by checking whether a catalog was
    // loaded before.
    if (state.loading) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tariffs-loading"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = if (state.catalog == null) "Загружаем тарифы" else "Обновляем тарифы",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    val error = state.error
    // When an earlier catalog exists, the error card adds that the prices shown may be out of
    // date.
    if (error != null) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tariffs-error"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (state.catalog != null) {
                    Text(
                        text = "Показаны последние загруженные цены. Перед оплатой обновите каталог.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun TariffLoginAction(
    state: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
) {
    // Disabled while busy or waiting. The label switches to the waiting text, or to the renewal
    // text when confirmation is needed.
    TextButton(
        onClick = onLogin,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("tariffs-login"),
        enabled = !state.busy && !state.waitingForLogin,
        contentPadding = PaddingValues(12.dp),
    ) {
        Text(
            when {
                state.waitingForLogin -> "Ожидаем входа"
                state.renewalRequired -> "Подтвердить доступ"
                else -> "Войти в аккаунт"
            },
        )
    }
    // Waiting adds an explanation and a cancel button, so a login started in a closed browser can
    // be abandoned.
    if (state.waitingForLogin) {
        SettingsNote(
            "Подтвердите вход в браузере и вернитесь в приложение. Если браузер закрыт, можно отменить ожидание и начать снова.",
        )
        TextButton(
            onClick = onCancelLogin,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("tariffs-cancel-login"),
            content = GramTariffsPageLambdas.cancelLoginText,
        )
    }
}

@Composable
private fun TariffRefreshAction(onRefresh: () -> Unit, loading: Boolean, failed: Boolean) {
    // The theme color is read during composition because `MaterialTheme` is not available inside
    // the draw scope.
    val color = MaterialTheme.colorScheme.primary
    IconButton(
        onClick = onRefresh,
        enabled = !loading,
        modifier = Modifier
            .size(48.dp)
            .testTag("tariffs-refresh")
            .semantics {
                contentDescription = if (failed) {
                    "Попробовать снова"
                } else {
                    "Обновить тарифы"
                }
            },
    ) {
        // Circular arrow: an open arc with a two-stroke arrowhead at its top-right end.
        Canvas(modifier = Modifier.size(21.dp)) {
            // Converts 1.8dp to pixels, so the icon keeps the same line weight at any screen
            // density.
            val stroke = 1.8f.dp.toPx()
            // Compose angles run clockwise from three o'clock. The arc runs from 35° to 320°,
            // leaving a 75° gap on the right side. The arrowhead is drawn at the upper end of that
            // gap.
            drawArc(
                color = color,
                startAngle = 35f,
                sweepAngle = 285f,
                useCenter = false,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
                topLeft = Offset.Zero,
                size = size,
            )
            // Both strokes start at (0.90w, 0.20h). This one runs down and the next runs left,
            // forming an L-shaped arrowhead.
            drawLine(
                color = color,
                start = Offset(size.width * 0.90f, size.height * 0.20f),
                end = Offset(size.width * 0.90f, size.height * 0.49f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(size.width * 0.90f, size.height * 0.20f),
                end = Offset(size.width * 0.61f, size.height * 0.20f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Renewal and signed-out cases give fixed text. A signed-in user gets the plan name and the expiry
 * joined by " · ". A null expiry is left out, and a blank one shows the fallback date. If neither
 * part exists, the joined string is empty and `ifBlank` supplies the default.
 */
internal fun subscriptionSummary(state: AccessState): String = when {
    state.renewalRequired ->
        if (state.renewalAccount) {
            "Подтвердите доступ в аккаунте"
        } else {
            "Подтвердите доступ у владельца подписки"
        }

    !state.signedIn && state.invitedAccess -> "Доступ по приглашению"
    !state.signedIn -> "Войдите, чтобы увидеть свою подписку"
    else -> listOfNotNull(
        state.activePlan?.name,
        state.expiresAt?.let { "До ${it.takeIf(String::isNotBlank)?.let(::subscriptionDate) ?: "Уточняется"}" },
    ).joinToString(" · ").ifBlank { "Срок действия и ваши устройства" }
}

/**
 * Order matters here. Renewal and login wait win over everything. Revoked and unknown are checked
 * before activity. An "active" status still reaches the final "active" case when `expiresAt` is
 * null or unparseable, because blocked and past-expiry cases are caught first.
 */
internal fun subscriptionStatus(state: AccessState): String = when {
    state.renewalRequired -> "Нужно подтверждение"
    state.waitingForLogin -> "Ожидаем входа"
    !state.signedIn -> "Нет входа"
    state.subscriptionStatus == "revoked" -> "Отключена"
    state.subscriptionStatus == "unknown" -> "Проверяем"
    subscriptionIsActive(state) -> "Активна"
    state.subscriptionStatus == "expired" -> "Истекла"
    // An "active" subscription whose expiry is parseable and not in the future is labelled
    // expired. An unparseable expiry falls through, because `runCatching` yields false.
    state.subscriptionStatus == "active" &&
        state.expiresAt?.let {
            runCatching { !Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false)
        } == true
    -> "Истекла"
    state.subscriptionBlocked -> "Доступ недоступен"
    state.subscriptionStatus == "active" -> "Проверяем"
    else -> "Не активна"
}

/**
 * Formats the instant with a Russian day, abbreviated month and year pattern in the device's time
 * zone. Any parse failure, blank input included, gives the fallback text.
 */
private fun subscriptionDate(raw: String): String =
    runCatching {
        DateTimeFormatter
            .ofPattern("d MMM yyyy", Locale.forLanguageTag("ru-RU"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(raw))
    }.getOrElse { "Уточняется" }

/**
 * Only these three lengths get month or year names. Any other length, such as 90, falls back to
 * the day count.
 */
private fun durationLabel(days: Int): String = when (days) {
    30 -> "1 месяц"
    180 -> "6 месяцев"
    365 -> "1 год"
    else -> dayLabel(days)
}

/**
 * Russian plural rule: a last two digits of 11–14 always take "дней". Otherwise the last digit
 * decides. For example, 1 and 21 give "день", 3 gives "дня", 11, 112 and 365 give "дней".
 */
private fun dayLabel(days: Int): String {
    val tail = days % 100
    val unit = if (tail in 11..14) {
        "дней"
    } else {
        when (days % 10) {
            1 -> "день"
            in 2..4 -> "дня"
            else -> "дней"
        }
    }
    return "$days $unit"
}

/**
 * The same plural rule as `dayLabel`, applied to devices. For example, 1 gives "1 устройство", 2
 * gives "2 устройства", and both 5 and 11 take "устройств".
 */
private fun deviceLabel(count: Int): String {
    val tail = count % 100
    val unit = if (tail in 11..14) {
        "устройств"
    } else {
        when (count % 10) {
            1 -> "устройство"
            in 2..4 -> "устройства"
            else -> "устройств"
        }
    }
    return "$count $unit"
}

/**
 * Divides the total by the plan's months with a scale of 0 and HALF_UP rounding. For example,
 * 599000 minor units over 12 months is 49916.67, which rounds to 49917 and shows as "499,17 ₽".
 * The quotient never exceeds the input, so `longValueExact` cannot overflow.
 */
private fun monthlyPrice(plan: CatalogPlan): Long? {
    val months = when (plan.terms.durationDays) {
        180 -> 6
        365 -> 12
        else -> return null
    }
    // The month count must also agree with `baseMonths`, so the note can name it as the divisor.
    if (months != plan.baseMonths) return null
    return BigDecimal.valueOf(plan.terms.priceRubMinor)
        .divide(BigDecimal.valueOf(months.toLong()), 0, RoundingMode.HALF_UP)
        .longValueExact()
}
