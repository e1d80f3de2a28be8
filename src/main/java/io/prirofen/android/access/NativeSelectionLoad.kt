/*
 * Holds a load percent with its observed and valid-until times.
 */
package io.prirofen.android.access

data class NativeSelectionLoad(
    val percent: Int,
    val observedAt: Long,
    val validUntil: Long,
)
