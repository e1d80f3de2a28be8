package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import java.time.Instant

private fun tariffPlanReviewSelect(
    onPlanSelected: (String) -> Unit,
    plan: CatalogPlan,
) {
    // Only the plan's terms id is passed on, not the plan itself.
    onPlanSelected(plan.terms.id)
}

@Composable
private fun TariffSubscriptionDetails(
    access: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
) {
    val subscriptionActive = subscriptionIsActive(access)
    SettingsNote(subscriptionStatus(access))
    if (!access.signedIn) {
        SettingsNote(
            when {
                // Order matters: the account case needs both flags, so it must come before the
                // plain renewalRequired branch.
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
        // Signed-out users see only the note and login action. The subscription groups below are
        // never drawn for them.
        return
    }
    SettingsGroup("Текущая подписка") {
        SettingsRow(title = "Состояние", value = subscriptionStatus(access))
        access.expiresAt?.let { expiresAt ->
            SettingsDivider()
            SettingsRow(
                title = if (subscriptionActive) "Действует до" else "Срок действия",
                value = subscriptionDate(expiresAt),
                testTag = "tariffs-subscription-expiry",
            )
        }
        SettingsDivider()
        SettingsRow(
            title = "Устройства",
            value = "${access.deviceCount} из ${access.deviceLimit}",
            testTag = "tariffs-subscription-devices",
        )
    }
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
    if (access.subscriptionBlocked) {
        // A missing or unparseable expiresAt makes the parse fail, so an "active" status then
        // counts as not expired and falls to the generic note. An expiry equal to now counts as
        // passed.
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
    // Reached only when signed in, because the signed-out path returned earlier. So the login
    // action never appears twice.
    if (access.waitingForLogin) {
        TariffLoginAction(access, onLogin, onCancelLogin)
    }
}

@Composable
internal fun TariffPaymentDetails() {
    SettingsNote(
        "Оплата проходит в браузере. Вы видите условия до подтверждения платежа.",
    )
    SettingsGroup("Как оплатить") {
    }
    SettingsGroup("Продление") {
    }
}
