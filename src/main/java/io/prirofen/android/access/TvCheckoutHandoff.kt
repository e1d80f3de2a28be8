package io.prirofen.android.access

/**
 * The checkout link shown as a QR code on TV. expiresAt is the ISO-8601 instant after which the
 * handoff is dropped.
 */
data class TvCheckoutHandoff(
    val url: String,
    val expiresAt: String,
)
