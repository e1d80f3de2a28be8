/*
 * Holds one labeled hero metric value with an optional note.
 */
package io.prirofen.android.ui

internal data class MainHeroMetric(
    val label: String,
    val value: String,
    val tag: String,
    val note: String? = null,
)
