/*
 * Validates strings in the purchase flow: plan ids in lowercase UUID form, the app's return deep
 * link, and checkout URLs together with their expiry.
 */
package io.prirofen.android.access

import android.net.Uri
import java.time.Instant

object NativePurchaseLinks {
    const val RETURN_URL = "prirofen://open?purchase=return"

    private val plan = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
    )
    private val checkout = Regex(
        "https://service\\.example/account/#purchase/(pc1\\.[A-Za-z0-9_-]+)",
    )

    fun validPlan(value: String): Boolean = plan.matches(value)

    fun isReturn(value: String): Boolean = value == RETURN_URL

    fun returnAction(value: String): Boolean? {
        if (isReturn(value)) return true
        val parsed = Uri.parse(value)
        return if (parsed.scheme == "prirofen" && parsed.host == "open" &&
            parsed.queryParameterNames.contains("purchase")
        ) false else null
    }

    fun checkoutUrl(value: String, expiresAt: String, now: Instant = Instant.now()): String {
        val match = checkout.matchEntire(value)
            ?: throw IllegalArgumentException("Unexpected purchase URL")
        if (match.groupValues[1].length > 1_536) {
            throw IllegalArgumentException("Purchase context too long")
        }
        val expiry = Instant.parse(expiresAt)
        // Expiry must be strictly after now and at most 20 minutes ahead, so exactly now plus 20
        // minutes still passes.
        if (!expiry.isAfter(now) || expiry.isAfter(now.plusSeconds(20 * 60))) {
            throw IllegalArgumentException("Invalid purchase expiry")
        }
        return value
    }
}
