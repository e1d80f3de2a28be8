/*
 * Sign-in providers; storedLoginProvider matches wireValue, and approval URLs embed it.
 */
package io.prirofen.android.access

enum class LoginProvider(
    val wireValue: String,
    val displayName: String,
) {
    GOOGLE("google", "Google"),
    TELEGRAM("telegram", "Telegram"),
    WALLET("wallet", "TON-кошелёк");
}
