/*
 * Expires a TV checkout handoff when its expiresAt instant passes, then shows a message asking the
 * user to pick a plan for a new QR code.
 */
package io.prirofen.android.access

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal class NativeAccessClientPurchaseExpiry(
    private val handoff: TvCheckoutHandoff,
    private val checkoutGeneration: Long,
    private val client: NativeAccessClient,
) {
    suspend fun run() {
        // Wait until the handoff expires, then drop it unless a newer checkout replaced it.
        val lifetimeMillis = Duration
            .between(Instant.now(), Instant.parse(handoff.expiresAt))
            .toMillis()
            .coerceAtLeast(0)
        // An expiry already in the past gives zero, so the check runs at once.
        delay(lifetimeMillis)
        // A changed generation or handoff means a newer checkout owns the state.
        if (checkoutGeneration == client.tvCheckoutGeneration &&
            client.mutable.value.tvCheckout == handoff
        ) {
            client.dismissTvCheckout()
            client.mutable.value = client.mutable.value.copy(
                false,
                message = "Срок QR-кода оплаты истёк. Выберите тариф, чтобы получить новый код.",
            )
        }
    }
}
