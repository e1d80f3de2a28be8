package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import io.prirofen.android.access.PlanCatalogState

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
    // With no plan, only a choose action and a disabled checkout are shown; the notice, refresh,
    // login and payment-info parts below still render.
    if (plan == null) {
        SettingsNote(
            "\u042d\u0442\u043e\u0442 \u0442\u0430\u0440\u0438\u0444 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u0441\u043f\u0438\u0441\u043a\u0443 \u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435.",
            warning = true,
        )
        SettingsAction(
            label = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0442\u0430\u0440\u0438\u0444",
            testTag = "tariffs-choose-plan",
            onClick = onChoose,
        )
        // Keeps the "tariffs-checkout-action" tag present in both branches, disabled with a no-op
        // click, so the checkout slot exists whether or not a plan resolves.
        SettingsAction(
            label = "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043e\u043f\u043b\u0430\u0442\u0435",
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
            // The monthly line and its explanatory note appear only when monthlyPrice returns a
            // value.
            val monthlyValue = monthlyPrice(plan)
            if (monthlyValue != null) {
                Text(
                    text = "≈ ${formatPlanPrice(monthlyValue)} / мес.",
                    modifier = Modifier.testTag("tariffs-plan-monthly"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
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
        SettingsNote(
            if (subscriptionIsActive(access)) {
                "При продлении оставшиеся активные дни сохраняются: срок выбранного тарифа добавится к текущей подписке."
            } else {
                "Если на момент оплаты подписка активна, оставшиеся дни сохранятся. Если срок уже закончился, новый срок начнётся после подтверждения оплаты."
            },
        )
        // Warns only for a signed-in account whose device count is strictly above the plan limit;
        // an equal count shows nothing.
        if (access.signedIn && access.deviceCount > selectedTerms.deviceLimit) {
            SettingsNote(
                "В аккаунте ${deviceLabel(access.deviceCount)}, а выбранный тариф рассчитан на ${deviceLabel(selectedTerms.deviceLimit)}. Проверьте состав устройств в личном кабинете перед оплатой.",
                warning = true,
            )
        }
    }
    // The catalog notice and refresh button render for both branches, so a missing plan can still
    // be retried.
    TariffCatalogNotice(state)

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
                // Loading is checked before error, so a retry in progress never shows the error
                // label.
                state.loading -> "\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0442\u0430\u0440\u0438\u0444\u044b"
                state.error != null -> "\u041f\u043e\u043f\u0440\u043e\u0431\u043e\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430"
                else -> "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b"
            },
        )
    }

    if (plan != null) {
        val selectedPlan = plan
        // Checkout needs a finished, error-free catalog load and no pending account work or login.
        val offerReady = !state.loading && state.error == null && !access.busy && !access.waitingForLogin
        // Branch order matters: waiting for login and busy win over the signed-in labels, and the
        // pending-purchase label applies only when this plan's id matches pendingPurchasePlan.
        val checkoutLabel = when {
            access.waitingForLogin -> "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0432\u0445\u043e\u0434\u0430"
            access.busy -> "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435\u2026"
            access.signedIn && selectedPlan.terms.id == access.pendingPurchasePlan -> "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043e\u043f\u043b\u0430\u0442\u0443"
            access.signedIn -> "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043e\u043f\u043b\u0430\u0442\u0435"
            else -> "\u0412\u043e\u0439\u0442\u0438 \u0438 \u043e\u043f\u043b\u0430\u0442\u0438\u0442\u044c"
        }
        SettingsAction(
            label = checkoutLabel,
            enabled = offerReady,
            testTag = "tariffs-checkout-action",
            onClick = remember(onCheckout, selectedPlan) { { onCheckout(selectedPlan.terms.id) } },
        )
        // Checks only the catalog part of offerReady; a busy account or pending login still gets
        // the browser-checkout note.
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
    // The login action shows when signed out and also while waiting for login, so the wait can be
    // cancelled.
    if (!(access.signedIn && !access.waitingForLogin)) {
        TariffLoginAction(
            access,
            onLogin,
            onCancelLogin,
        )
    }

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
