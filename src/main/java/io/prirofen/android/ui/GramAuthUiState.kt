/*
 * Immutable snapshot for the login screen; the defaults describe an initial screen with no
 * message, QR code or provider.
 */
package io.prirofen.android.ui

import io.prirofen.android.access.LoginProvider

data class GramAuthUiState(
    val phase: GramAuthPhase = GramAuthPhase.INITIAL,
    val message: String? = null,
    val canResume: Boolean = false,
    val qrUrl: String? = null,
    val retrySavedSession: Boolean = false,
    val provider: LoginProvider? = null,
)
