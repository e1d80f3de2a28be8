/*
 * Shows a dialog that lists subscription plans sorted by duration, lets the user pick one and
 * passes that plan's id to onPurchase. The selection is kept as a saveable id and matched against
 * the current plan list on each recomposition, so a refreshed catalog replaces the details shown.
 * When there are no plans, the dialog shows loading or error text and a refresh button instead of
 * the list. Effects pick the first plan once and move focus to the first plan button or the close
 * button. tvPlanPrice turns a minor-unit amount into a ruble string for both the list and the
 * detail panel.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.PlanCatalogState
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

@Composable
fun GramTvPlansDialog(
    catalog: PlanCatalogState,
    access: AccessState,
    onRefresh: () -> Unit,
    onPurchase: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A null catalog gives an empty list. sortedBy is stable, so plans with equal durationDays
    // keep their catalog order. The sort is redone on every recomposition.
    val plans =
        catalog.catalog
            ?.plans
            .orEmpty()
            .sortedBy { it.terms.durationDays }
    // Only the id is saved, not the plan object, so a selection survives configuration changes and
    // always shows the current catalog's terms for that id.
    var selectedPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    // Makes the default choice happen only once. If the chosen plan later disappears, the first
    // plan is not picked again; the "no longer available" message shows instead.
    var selectionInitialized by rememberSaveable { mutableStateOf(false) }
    val selectedPlan = plans.firstOrNull { it.terms.id == selectedPlanId }
    // Remembered so the same requester stays attached across recompositions. It is bound only to
    // the list item at index 0.
    val firstPlanFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    // Continuing needs a resolved plan, a finished catalog load with no error, and an access state
    // that is neither busy nor waiting for login. For example, while a refresh runs, loading is
    // true and the button is disabled even though the plan stays visible. The device count is not
    // checked here.
    val canContinue =
        selectedPlan != null &&
            !catalog.loading &&
            catalog.error == null &&
            !access.busy &&
            !access.waitingForLogin
    // Keyed on the first plan's id, so the effect runs again when that changes, for example when
    // the catalog goes from empty (key null) to loaded. The flag stops it from overwriting a
    // choice the user already made.
    LaunchedEffect(plans.firstOrNull()?.terms?.id) {
        if (!selectionInitialized && plans.isNotEmpty()) {
            selectedPlanId = plans.first().terms.id
            selectionInitialized = true
        }
    }
    // With usePlatformDefaultWidth off, the card's own widthIn limit of 920dp sets the width
    // instead of the platform dialog default.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        TvInfoCard(
            modifier =
                Modifier
                    .widthIn(max = 920.dp)
                    .fillMaxWidth()
                    .heightIn(max = 500.dp)
                    .padding(24.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        text = "Подписка для всех экранов",
                        color = colors.onSurface,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = "Выберите срок и продолжите оплату с телефона.",
                        color = colors.onSurfaceVariant,
                        fontSize = 17.sp,
                    )
                }
                // Carries closeFocus, which is the focus target when the list is empty or the
                // selected plan vanishes.
                TvActionButton(
                    label = "Закрыть",
                    onClick = onDismiss,
                    focusRequester = closeFocus,
                )
            }
            if (plans.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false).padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Loading text takes precedence. Otherwise the catalog's error string is shown
                    // as given, or a fallback line if there is no error.
                    Text(
                        text =
                            if (catalog.loading) {
                                "Загружаем актуальные тарифы…"
                            } else {
                                catalog.error ?: "Список тарифов пока недоступен."
                            },
                        color = colors.onSurfaceVariant,
                        fontSize = 20.sp,
                        lineHeight = 27.sp,
                    )
                    // Disabled while a load is in progress, so it cannot start a second refresh
                    // until the current one ends.
                    TvActionButton(
                        label = "Обновить тарифы",
                        onClick = onRefresh,
                        enabled = !catalog.loading,
                        primary = true,
                    )
                }
            } else {
                // With fill = false the row takes no more than the height left in the card, but at
                // least 240dp.
                Row(
                    modifier = Modifier.weight(1f, fill = false).heightIn(min = 240.dp),
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentPadding = PaddingValues(5.dp),
                        verticalArrangement = Arrangement.spacedBy(11.dp),
                    ) {
                        // Items are keyed by plan id, so their state follows a plan when the order
                        // changes. LazyColumn rejects duplicate keys, so ids must be unique in the
                        // catalog.
                        itemsIndexed(plans, key = { _, plan -> plan.terms.id }) { index, plan ->
                            val selected = plan.terms.id == selectedPlanId
                            // Clicking only changes the selection; the purchase is started from
                            // the detail panel. The two-line label is the plan name above its
                            // formatted price, and primary styling marks the selected plan.
                            TvActionButton(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                                label = "${plan.terms.name}\n${tvPlanPrice(plan.terms.priceRubMinor)}",
                                onClick = { selectedPlanId = plan.terms.id },
                                enabled = !catalog.loading,
                                focusRequester = if (index == 0) firstPlanFocus else null,
                                primary = selected,
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1.05f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The saved id no longer matches any plan in the current catalog, for
                        // example after a refresh removed it.
                        if (selectedPlanId != null && selectedPlan == null) {
                            Text(
                                text = "Тариф больше недоступен. Выберите другой.",
                                color = colors.onSurface,
                                fontSize = 20.sp,
                                lineHeight = 27.sp,
                            )
                        }
                        if (catalog.loading) {
                            Text(
                                text = "Обновляем цены. Дождитесь актуального каталога.",
                                color = colors.onSurfaceVariant,
                                fontSize = 16.sp,
                                lineHeight = 23.sp,
                            )
                        }
                        // The details and the purchase button render only when the saved id
                        // resolves to a plan in the current list.
                        selectedPlan?.let { plan ->
                            Text(
                                text = "Вы выбрали",
                                color = colors.onSurfaceVariant,
                                fontSize = 16.sp,
                            )
                            Text(
                                text = plan.terms.name,
                                color = colors.onSurface,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = tvPlanPrice(plan.terms.priceRubMinor),
                                color = colors.primary,
                                fontSize = 32.sp,
                            )
                            Text(
                                text =
                                    "Срок: ${plan.terms.durationDays} дней\n" +
                                        "Устройств: ${plan.terms.deviceLimit}",
                                color = colors.onSurface,
                                fontSize = 19.sp,
                                lineHeight = 29.sp,
                            )
                            // Only a warning: purchase stays enabled because canContinue ignores
                            // deviceCount. For example, 4 devices with a limit of 3 shows this
                            // text.
                            if (access.deviceCount > plan.terms.deviceLimit) {
                                Text(
                                    text =
                                        "В аккаунте ${access.deviceCount} устройств. У выбранного тарифа " +
                                            "лимит ${plan.terms.deviceLimit}. Управлять устройствами " +
                                            "можно в личном кабинете.",
                                    color = colors.error,
                                    fontSize = 16.sp,
                                    lineHeight = 23.sp,
                                )
                            }
                            catalog.error?.let {
                                Text(
                                    text = it,
                                    color = colors.error,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                )
                            }
                            access.message?.let {
                                Text(
                                    text = it,
                                    color = colors.error,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                )
                            }
                            // Sends the id of the plan shown in this panel. The label switches
                            // while access is busy, and the button stays disabled until then.
                            TvActionButton(
                                modifier = Modifier.fillMaxWidth(),
                                label =
                                    if (access.busy) {
                                        "Подготавливаем оплату…"
                                    } else {
                                        "Продолжить на телефоне"
                                    },
                                onClick = { onPurchase(plan.terms.id) },
                                enabled = canContinue,
                                primary = true,
                            )
                            Text(
                                text =
                                    "Появится QR-код. Доступ обновится после подтверждения оплаты сервисом.",
                                color = colors.onSurfaceVariant,
                                fontSize = 16.sp,
                                lineHeight = 23.sp,
                            )
                            if (catalog.error != null) {
                                TvActionButton(
                                    label = "Обновить цены",
                                    onClick = onRefresh,
                                    enabled = !catalog.loading,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Keyed on emptiness, so it runs on first composition and whenever the list switches
        // between empty and non-empty. runCatching absorbs the exception requestFocus throws if
        // its requester is not yet attached to a focusable node.
        LaunchedEffect(plans.isNotEmpty()) {
            runCatching {
                if (plans.isNotEmpty()) {
                    firstPlanFocus.requestFocus()
                } else {
                    closeFocus.requestFocus()
                }
            }
        }
        // Moves focus to the close button when the selected plan disappears from the catalog.
        LaunchedEffect(selectedPlanId, selectedPlan?.terms?.id) {
            // Keyed on both the saved id and the resolved id, so it checks again whether the user
            // changes the choice or a catalog refresh drops the chosen plan.
            if (selectedPlanId != null && selectedPlan == null) {
                runCatching { closeFocus.requestFocus() }
            }
        }
    }
}

/**
 * The amount is read as hundredths of a ruble. Grouping and the decimal comma follow Russian
 * number formatting, and zero fraction digits are dropped. A new formatter is built on each call.
 */
internal fun tvPlanPrice(minor: Long): String {
    val format =
        NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }
    // valueOf(minor, 2) divides by 100 exactly, with no floating-point step. For example, 19900
    // becomes "199 ₽", 12345 becomes "123,45 ₽" and 1234500 becomes "12 345 ₽". A negative amount
    // keeps its minus sign.
    return format.format(BigDecimal.valueOf(minor, 2)) + " ₽"
}
