/*
 * Holds reusable Compose content blocks for a tariffs page, each typed as a ColumnScope or
 * RowScope receiver lambda so it can be passed directly into a matching content slot. The column
 * blocks render settings rows separated by dividers.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeping the lambdas as object properties means each is created once, and every caller receives
 * that same instance.
 */
internal object GramTariffsPageLambdas {
    val paymentDetailsContent: @Composable ColumnScope.() -> Unit = {
        TariffPaymentDetails()
    }

    /**
     * Four numbered steps, with a divider only between rows, so nothing follows the last step.
     */
    val paymentStepsContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow("1. Выберите тариф", "Проверьте полную стоимость, срок доступа и лимит устройств.")
        SettingsDivider()
        SettingsRow("2. Войдите в аккаунт", "Если вы ещё не вошли, приложение предложит вход перед оплатой.")
        SettingsDivider()
        SettingsRow(
            "3. Завершите оплату",
            "В браузере выберите доступный способ и подтвердите платёж."
        )
        SettingsDivider()
        SettingsRow("4. Вернитесь в Gram VPN", "Подписка обновится после подтверждения оплаты. Открытие страницы оплаты само по себе не меняет доступ.")
    }

    /**
     * Two rows: renewal time adds to an active subscription, and nothing renews automatically.
     */
    val renewalRowsContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow(
            "Оставшиеся дни сохраняются",
            "При активной подписке новый срок добавляется к текущему. После окончания подписки срок начинается с подтверждения новой оплаты."
        )
        SettingsDivider()
        SettingsRow(
            "Без автоматических списаний",
            "Для следующего продления вы снова выбираете тариф и подтверждаете оплату."
        )
    }

    /**
     * The RowScope receiver fits a row-based content slot, and the block shows only the label for
     * cancelling sign-in.
     */
    val cancelLoginText: @Composable RowScope.() -> Unit = {
        Text("Отменить вход")
    }
}
