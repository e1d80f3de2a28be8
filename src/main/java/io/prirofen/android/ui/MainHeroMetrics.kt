/*
 * Groups hero layout choices, such as a timer beside the globe and stacked metrics, with each
 * row's Dp height.
 */
package io.prirofen.android.ui

import androidx.compose.ui.unit.Dp

private data class MainHeroMetrics(
    val timerBesideGlobe: Boolean,
    val stackedMetrics: Boolean,
    val statusHeight: Dp,
    val detailHeight: Dp,
    val timerHeight: Dp,
    val metricLabelHeight: Dp,
    val metricValueHeight: Dp,
    val metricNoteHeight: Dp,
    val buttonHeight: Dp,
    val hintHeight: Dp,
)
