/*
 * Access states; nextAccountAccessStatus yields RETRY_REQUIRED only by carrying over a previous
 * status.
 */
package io.prirofen.android.access

enum class AccountAccessStatus {
    SIGNED_OUT,
    CHECKING,
    AUTHENTICATED,
    RETRY_REQUIRED,
}
