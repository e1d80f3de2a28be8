/*
 * Holds one neuron's x, y, vx, vy, radius and phase as plain floats.
 */
package io.prirofen.android.ui

internal data class Neuron(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val radius: Float,
    val phase: Float,
)
