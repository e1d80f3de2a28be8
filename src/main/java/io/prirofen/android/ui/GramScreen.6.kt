package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.prirofen.android.R

@Composable
fun GramMark(modifier: Modifier) {
    Image(
        painter = painterResource(id = R.drawable.ic_gram),
        contentDescription = null,
        modifier = modifier,
    )
}

// Line icons drawn in relative coordinates, so they scale with the canvas size.
@Composable
fun GramIcon(
    kind: GramIconType,
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    // Stroke width is 1/12 of the canvas width, so a 24dp icon gets a 2dp line. Circle radii also
    // follow width only, so a non-square modifier stretches only the path-based shapes.
    Canvas(modifier = modifier) {
        val stroke = size.width / 12f
        fun point(x: Float, y: Float) = Offset(size.width * x, size.height * y)
        when (kind) {
            GramIconType.POWER -> {
                // Compose measures angles clockwise from 3 o'clock. Starting at -48° and sweeping
                // 276° leaves an 84° gap centred on 12 o'clock (-90°), where the vertical bar
                // passes.
                drawArc(
                    color = color,
                    startAngle = -48f,
                    sweepAngle = 276f,
                    useCenter = false,
                    topLeft = point(0.15f, 0.15f),
                    size = androidx.compose.ui.geometry.Size(size.width * 0.7f, size.height * 0.7f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The bar runs from 0.08 down to 0.48, so it crosses the gap and ends near the
                // ring's centre.
                drawLine(color, point(0.5f, 0.08f), point(0.5f, 0.48f), stroke, StrokeCap.Round)
            }
            GramIconType.ADD -> {
                drawLine(color, point(0.2f, 0.5f), point(0.8f, 0.5f), stroke, StrokeCap.Round)
                drawLine(color, point(0.5f, 0.2f), point(0.5f, 0.8f), stroke, StrokeCap.Round)
            }
            GramIconType.SETTINGS -> {
                drawCircle(color, radius = size.width * 0.30f, style = Stroke(stroke))
                drawCircle(color, radius = size.width * 0.10f, style = Stroke(stroke))
                // There are eight spokes, 45° apart. Each runs from the outer ring (radius 0.30)
                // out to 0.42 of the size.
                for (index in 0 until 8) {
                    val angle = index * Math.PI / 4
                    drawLine(
                        color,
                        point(0.5f + (kotlin.math.cos(angle)).toFloat() * 0.30f, 0.5f + (kotlin.math.sin(angle)).toFloat() * 0.30f),
                        point(0.5f + (kotlin.math.cos(angle)).toFloat() * 0.42f, 0.5f + (kotlin.math.sin(angle)).toFloat() * 0.42f),
                        stroke,
                        StrokeCap.Round,
                    )
                }
            }
            GramIconType.GLOBE -> {
                drawCircle(color, radius = size.width * 0.37f, style = Stroke(stroke))
                // The meridian oval spans y 0.13..0.87, the same height as the outer circle (0.5 ±
                // 0.37), so its ends touch the rim.
                drawOval(color, point(0.32f, 0.13f), androidx.compose.ui.geometry.Size(size.width * 0.36f, size.height * 0.74f), style = Stroke(stroke * 0.75f))
                // The equator spans the full diameter, 0.13..0.87, and is drawn without round
                // caps.
                drawLine(color, point(0.13f, 0.5f), point(0.87f, 0.5f), stroke * 0.75f)
            }
            GramIconType.IMPORT -> {
                // The shaft ends at 0.62, just above the arrow tip at 0.63, so the rounded ends
                // overlap without a visible seam.
                drawLine(color, point(0.5f, 0.12f), point(0.5f, 0.62f), stroke, StrokeCap.Round)
                val arrow = Path().apply {
                    moveTo(size.width * 0.30f, size.height * 0.43f)
                    lineTo(size.width * 0.50f, size.height * 0.63f)
                    lineTo(size.width * 0.70f, size.height * 0.43f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
                val tray = Path().apply {
                    moveTo(size.width * 0.20f, size.height * 0.65f)
                    lineTo(size.width * 0.20f, size.height * 0.85f)
                    lineTo(size.width * 0.80f, size.height * 0.85f)
                    lineTo(size.width * 0.80f, size.height * 0.65f)
                }
                drawPath(tray, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.SHIELD -> {
                val shield = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.08f)
                    lineTo(size.width * 0.82f, size.height * 0.22f)
                    lineTo(size.width * 0.80f, size.height * 0.58f)
                    quadraticTo(size.width * 0.70f, size.height * 0.82f, size.width * 0.50f, size.height * 0.92f)
                    quadraticTo(size.width * 0.30f, size.height * 0.82f, size.width * 0.20f, size.height * 0.58f)
                    lineTo(size.width * 0.18f, size.height * 0.22f)
                    // Closing the path joins the left edge back to the top point.
                    close()
                }
                drawPath(shield, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.CHEVRON_RIGHT -> {
                val arrow = Path().apply {
                    moveTo(size.width * 0.38f, size.height * 0.22f)
                    lineTo(size.width * 0.66f, size.height * 0.50f)
                    lineTo(size.width * 0.38f, size.height * 0.78f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.BACK -> {
                drawLine(color, point(0.2f, 0.5f), point(0.8f, 0.5f), stroke, StrokeCap.Round)
                val arrow = Path().apply {
                    moveTo(size.width * 0.47f, size.height * 0.22f)
                    lineTo(size.width * 0.20f, size.height * 0.50f)
                    lineTo(size.width * 0.47f, size.height * 0.78f)
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.CHECK -> {
                val check = Path().apply {
                    moveTo(size.width * 0.20f, size.height * 0.51f)
                    lineTo(size.width * 0.42f, size.height * 0.73f)
                    lineTo(size.width * 0.80f, size.height * 0.28f)
                }
                drawPath(check, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
            GramIconType.DOWN, GramIconType.UP -> {
                // sign mirrors the shape vertically. DOWN gives a shaft from 0.2 to 0.8 with its
                // tip at 0.8 and wings at 0.55. UP gives a tip at 0.2 and wings at 0.45.
                val sign = if (kind == GramIconType.DOWN) 1f else -1f
                drawLine(color, point(0.5f, 0.5f - 0.30f * sign), point(0.5f, 0.5f + 0.30f * sign), stroke, StrokeCap.Round)
                val arrow = Path().apply {
                    moveTo(size.width * 0.25f, size.height * (0.5f + 0.30f * sign - 0.25f * sign))
                    lineTo(size.width * 0.50f, size.height * (0.5f + 0.30f * sign))
                    lineTo(size.width * 0.75f, size.height * (0.5f + 0.30f * sign - 0.25f * sign))
                }
                drawPath(arrow, color, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
    }
}
