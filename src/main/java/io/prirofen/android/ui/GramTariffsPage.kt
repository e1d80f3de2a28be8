package io.prirofen.android.ui

import io.prirofen.android.access.AccessState
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale

// An unparseable or missing expiry date counts as not active.
internal fun subscriptionIsActive(access: AccessState, now: Instant = Instant.now()): Boolean {
    return access.signedIn &&
        !access.subscriptionBlocked &&
        !access.renewalRequired &&
        access.subscriptionStatus == "active" &&
        runCatching { Instant.parse(access.expiresAt).isAfter(now) }.getOrDefault(false)
}

// Formats a price given in minor units (kopecks) as rubles; whole amounts drop the fraction.
internal fun formatPlanPrice(minor: Long): String {
    // Scale 2 reads minor as hundredths, so 12345 becomes 123.45.
    val value = BigDecimal.valueOf(minor, 2)
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU"))
    // 50000 prints as "500 ₽", while 12345 keeps both digits with the ru-RU decimal comma: "123,45
    // ₽".
    format.minimumFractionDigits = if (minor % 100L == 0L) 0 else 2
    format.maximumFractionDigits = 2
    return "${format.format(value)} ₽"
}
