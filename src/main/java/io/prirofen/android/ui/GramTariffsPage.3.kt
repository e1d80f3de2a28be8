package io.prirofen.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import io.prirofen.android.access.PlanCatalogState
import io.prirofen.android.access.PlanTerms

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
    Box(Modifier.fillMaxSize().testTag("tariffs-page")) {
        Column(
            Modifier.fillMaxSize().testTag("tariffs-root").verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Row(Modifier.fillMaxWidth().testTag("tariffs-header"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Тарифы", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.headlineLarge.copy(fontSize = 34.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp))
                TariffRefreshAction(onRefresh, catalog.loading, catalog.error != null)
            }
            SettingsGroup(modifier = Modifier.testTag("active-subscription")) {
                SettingsRow("Моя подписка", subscriptionSummary(access), subscriptionStatus(access), SettingsIcon.ACCOUNT, testTag = "tariffs-subscription", onClick = onSubscription)
            }
            // TariffLoginAction branches on signedIn, so its signed-in branch runs only while a
            // login confirmation is pending.
            if (!access.signedIn || access.waitingForLogin) TariffLoginAction(access, onLogin, onCancelLogin)
            TariffCatalogNotice(catalog)
            if (plans.isNotEmpty()) {
                // selectableGroup, together with the Role.RadioButton rows, exposes the list to
                // accessibility services as a single-choice group.
                SettingsGroup("Выберите срок", Modifier.selectableGroup()) {
                    plans.forEachIndexed { index, plan ->
                        if (index > 0) SettingsDivider()
                        // Both flags compare by terms.id, so a row counts as selected or active
                        // even when the plan objects differ.
                        val isSelected = plan.terms.id == selected?.terms?.id
                        val isActive = plan.terms.id == activePlan?.id
                        TariffPlanRow(plan, isSelected, isActive) { onSelect(plan.terms.id) }
                    }
                }
            } else if (!catalog.loading && catalog.error == null) {
                SettingsNote("Тарифы пока недоступны. Обновите каталог, чтобы посмотреть актуальные условия.", role = true)
            }
            if (selected != null) {
                SettingsGroup("Ваш выбор", Modifier.testTag("tariffs-selection-summary")) {
                    SettingsRow(
                        selected.terms.name,
                        "${dayLabel(selected.terms.durationDays)} · ${deviceLabel(selected.terms.deviceLimit)}",
                        formatPlanPrice(selected.terms.priceRubMinor)
                    )
                }
            } else if (chosenId != null) {
                SettingsNote("Выбранный ранее тариф больше недоступен. Выберите доступный тариф — мы не заменяем его другим автоматически.", role = true)
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingsAction(
                    "Продолжить",
                    enabled = selected != null && !access.busy && !access.waitingForLogin,
                    testTag = "tariffs-primary-action",
                    onClick = onContinue
                )
                SettingsNote(
                    when {
                        access.waitingForLogin -> "Дождитесь подтверждения входа."
                        access.busy -> "Дождитесь завершения текущей операции."
                        selected == null -> "Выберите доступный тариф"
                        else -> "На следующем экране — условия выбранного тарифа."
                    }
                )
            }
            SettingsGroup {
                SettingsRow("Что входит", "Возможности Gram VPN", icon = SettingsIcon.SHIELD, testTag = "tariffs-benefits", onClick = onBenefits)
                SettingsDivider(lead = 60.dp)
                SettingsRow("Оплата и продление", "Как подключается подписка", icon = SettingsIcon.INFO, testTag = "tariffs-payment", onClick = onPayment)
            }
        }
    }
}

@Composable
private fun TariffPlanRow(plan: CatalogPlan, isSelected: Boolean, isActive: Boolean, onClick: () -> Unit) {
    // Selection takes precedence over the current-plan tint when both apply to the same row.
    val background = when {
        isSelected -> planSelectedBg
        isActive -> planCurrentBg
        else -> Color.Transparent
    }
    Box(Modifier.fillMaxWidth().background(background).selectable(selected = isSelected, role = Role.RadioButton, onClick = onClick)) {
        SettingsRow(plan.terms.name, "${dayLabel(plan.terms.durationDays)} · ${deviceLabel(plan.terms.deviceLimit)}", formatPlanPrice(plan.terms.priceRubMinor))
    }
}

@Composable
private fun TariffLoginAction(access: AccessState, onLogin: () -> Unit, onCancelLogin: () -> Unit) {
    if (!access.signedIn) {
        SettingsAction("Войти через Telegram", access.canStartLogin, "tariffs-login-primary", onLogin)
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // This button is only a disabled status indicator. Cancel next to it is the only
            // enabled control.
            Box(Modifier.weight(1f)) { SettingsAction("Ожидаю вход…", false, "tariffs-login-waiting", onLogin) }
            Box(Modifier.weight(1f)) { SettingsAction("Отменить", true, "tariffs-login-cancel", onCancelLogin) }
        }
    }
}

@Composable
private fun TariffRefreshAction(onRefresh: () -> Unit, loading: Boolean, hasError: Boolean) {
    // Clicking is disabled while loading, so a refresh cannot start while another is running. The
    // label prefers the loading state over the error state.
    Text(if (loading) "Обновляю…" else if (hasError) "Обновить" else "Каталог", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = !loading, role = Role.Button, onClick = onRefresh)
            .semantics { role = Role.Button; contentDescription = if (loading) "Загрузка каталога тарифов" else "Повторно загрузить каталог тарифов" }
            .padding(8.dp).testTag("tariffs-refresh"))
}

@Composable
private fun TariffCatalogNotice(catalog: PlanCatalogState) {
    // The branch order sets priority: loading hides any error, and the cache notice appears only
    // when there is neither loading nor an error.
    when {
        catalog.loading -> SettingsNote("Обновляю каталог тарифов…", role = true)
        catalog.error != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TariffTone(Danger)
            // The error branch condition above guarantees that error is non-null here.
            SettingsNote(catalog.error!!, role = true)
            SettingsAction("Повторить загрузку каталога", true, onClick = catalog.onRetry)
        }
        catalog.cached -> SettingsNote("Показан кэш каталога. Обновление не удалось, поэтому условия могут быть неактуальны.", role = true)
    }
}

@Composable
private fun TariffTone(color: Color) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

/**
 * Splits kopecks into rubles and a two-digit fraction, so 12990 becomes "129,90 ₽" and 5 becomes
 * "0,05 ₽".
 */
fun formatPlanPrice(minor: Long): String {
    val whole = minor / 100
    val fraction = (minor % 100).toInt()
    return "$whole,${fraction.toString().padStart(2, '0')} ₽"
}

private fun subscriptionSummary(access: AccessState): String = when {
    !access.signedIn -> "Вход не выполнен"
    access.entitlements.isEmpty() -> "Активных пакетов пока нет"
    else -> access.entitlements.take(2).joinToString(" · ") { "${it.planId}: ${it.status.name.lowercase()}" }
}

private fun subscriptionStatus(access: AccessState): String = when {
    !access.signedIn -> "нет"
    // Any ACTIVE entitlement makes the whole status "активен". Every other combination, including
    // an empty list, reads "ожидание".
    access.entitlements.any { it.status == EntStatus.ACTIVE } -> "активен"
    else -> "ожидание"
}

/**
 * Colors are ARGB, with the leading byte as alpha, which keeps these backgrounds translucent.
 */
private val planSelectedBg = Color(0x310B84FF)
private val planCurrentBg = Color(0x3332D74B)

/**
 * The year branch is checked first and uses integer division, so 400 days gives "1 год" and the
 * remainder is dropped. Whole months only: 60 gives "2 месяца" and 45 falls through to "45 дней".
 */
private fun dayLabel(days: Int): String = when {
    days >= 365 -> "${days / 365} год"
    days >= 30 && days % 30 == 0 -> "${days / 30} месяц${if (days == 30) "" else "а"}"
    else -> "$days дней"
}

private fun deviceLabel(limit: Int): String = "до $limit устройств"
