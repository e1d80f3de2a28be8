/*
 * Holds a set of excluded strings and an invalid flag, false by default.
 */
package io.prirofen.android.vpn

data class SavedAppRouting(
    val excluded: Set<String>,
    val invalid: Boolean = false,
)
