/*
 * Holds one immutable snapshot of account, subscription, login and server-selection state; the
 * defaults describe a signed-out, idle state. New snapshots can be made with copy().
 */
package io.prirofen.android.access

/**
 * Not every default is empty: subscriptionStatus starts as "unknown" and selectedServerReady as
 * true.
 */
data class AccessState(
    val busy: Boolean = false,
    val signedIn: Boolean = false,
    val accountName: String? = null,
    val expiresAt: String? = null,
    val deviceLimit: Int = 0,
    val deviceCount: Int = 0,
    val servers: List<ServerChoice> = emptyList(),
    val selectedServer: String? = null,
    val waitingForLogin: Boolean = false,
    val loginQrUrl: String? = null,
    val message: String? = null,
    val subscriptionStatus: String = "unknown",
    val activePlan: PlanTerms? = null,
    val renewalRequired: Boolean = false,
    val renewalAccount: Boolean = false,
    val subscriptionBlocked: Boolean = false,
    val accountId: String? = null,
    val pendingPurchasePlan: String? = null,
    val purchaseLoginRequired: Boolean = false,
    val invitedAccess: Boolean = false,
    val managedDevice: Boolean = false,
    val selectedServerReady: Boolean = true,
    val accountAccessStatus: AccountAccessStatus = AccountAccessStatus.SIGNED_OUT,
    val accountUiSession: String? = null,
    val loginProvider: LoginProvider? = null,
    val tvCheckout: TvCheckoutHandoff? = null,
    val tvCheckoutRefreshing: Boolean = false,
) {
    /**
     * Needs both flags, so signedIn true with SIGNED_OUT still gives false. It is computed on each
     * read and, being outside the constructor, is left out of equals and copy.
     */
    val canOpenApplication: Boolean
        get() = signedIn && accountAccessStatus == AccountAccessStatus.AUTHENTICATED
}
