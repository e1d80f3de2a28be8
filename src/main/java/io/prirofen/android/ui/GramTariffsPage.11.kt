package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.CatalogPlan
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun TariffRefreshAction(onRefresh: () -> Unit, loading: Boolean, failed: Boolean) {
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
            val stroke = 1.8f.dp.toPx()
            drawArc(
                color = color,
                startAngle = 35f,
                sweepAngle = 285f,
                useCenter = false,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
                topLeft = Offset.Zero,
                size = size,
            )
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

private fun subscriptionSummary(state: AccessState): String = when {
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

private fun subscriptionStatus(state: AccessState): String = when {
    // Renewal is checked before sign-in, so it shows even when the user is signed out.
    state.renewalRequired -> "Нужно подтверждение"
    state.waitingForLogin -> "Ожидаем входа"
    !state.signedIn -> "Нет входа"
    state.subscriptionStatus == "revoked" -> "Отключена"
    state.subscriptionStatus == "unknown" -> "Проверяем"
    // Checked before the raw "expired" status, so subscriptionIsActive takes precedence over it.
    subscriptionIsActive(state) -> "Активна"
    state.subscriptionStatus == "expired" -> "Истекла"
    // An "active" status whose expiry has already passed shows as expired. An unparsable expiresAt
    // is not treated as expired and falls through to the later checks.
    state.subscriptionStatus == "active" &&
        state.expiresAt?.let {
            runCatching { !Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false)
        } == true
    -> "Истекла"
    state.subscriptionBlocked -> "Доступ недоступен"
    state.subscriptionStatus == "active" -> "Проверяем"
    else -> "Не активна"
}

private fun subscriptionDate(raw: String): String =
    runCatching {
        DateTimeFormatter
            .ofPattern("d MMM yyyy", Locale.forLanguageTag("ru-RU"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(raw))
    }.getOrElse { "Уточняется" }

private fun durationLabel(days: Int): String = when (days) {
    30 -> "1 месяц"
    180 -> "6 месяцев"
    365 -> "1 год"
    else -> dayLabel(days)
}

private fun dayLabel(days: Int): String {
    val tail = days % 100
    // Russian plural rule: 11–14 take the genitive plural even though they end in 1–4, e.g. 21 →
    // "21 день", 111 → "111 дней". Negative counts fall through to "дней".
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

private fun monthlyPrice(plan: CatalogPlan): Long? {
    val months = when (plan.terms.durationDays) {
        180 -> 6
        365 -> 12
        else -> return null
    }
    // A per-month price is shown only when the plan's duration matches baseMonths. Otherwise there
    // is none.
    if (months != plan.baseMonths) return null
    // Rounds half up to whole minor units, e.g. 599000 / 6 = 99833.33 → 99833. The quotient of a
    // Long by 6 or 12 always fits a Long, so longValueExact cannot throw here.
    return BigDecimal.valueOf(plan.terms.priceRubMinor)
        .divide(BigDecimal.valueOf(months.toLong()), 0, RoundingMode.HALF_UP)
        .longValueExact()
}
