package io.prirofen.android.ui

import androidx.compose.runtime.State

/**
 * Shared animation clock for draw code: [seconds] is the elapsed animation time,
 * [reducedMotion] tells draw paths to use their static treatment.
 */
internal data class DrawClock(val seconds: State<Float>, val reducedMotion: Boolean)
