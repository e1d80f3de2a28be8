/*
 * Maps free-text location labels to one of four ISO alpha-2 codes, matching case-insensitively
 * after trimming on short codes, English names or Russian names, and gives each code a Russian
 * display name. CountryFlag uses countryCode to choose between a fixed 36x24 dp flag drawn on a
 * Canvas and a globe icon for unmatched labels. In both branches, countryDisplayName supplies the
 * accessibility description. Each flag is built by painting a base fill and then overdrawing bands
 * and shapes, so the order of the draw calls decides which colour shows where.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * ISO 3166-1 alpha-2 code for a location label, or null when the label is not
 * one of the known countries.
 */
fun countryCode(country: String): String? = when (country.trim().lowercase()) {
    "nl", "nld", "netherlands", "the netherlands", "нидерланды" -> "NL"
    "ro", "rou", "romania", "румыния" -> "RO"
    "us", "usa", "united states", "united states of america", "сша" -> "US"
    "ca", "can", "canada", "канада" -> "CA"
    else -> null
}

/** Localized country name for a location label ("The Netherlands" -> "Нидерланды"); other labels are returned trimmed. */
fun countryDisplayName(country: String): String = when (countryCode(country)) {
    "NL" -> "Нидерланды"
    "RO" -> "Румыния"
    "US" -> "США"
    "CA" -> "Канада"
    else -> country.trim()
}

/**
 * Country flag drawn on a [Canvas] at 36x24 for NL / US / CA / RO. Any other
 * label falls back to the globe icon; the content description names the
 * country either way.
 */
@Composable
fun CountryFlag(country: String, modifier: Modifier = Modifier) {
    // A null code here means the label matched none of the four countries, so the globe branch is
    // taken.
    val code = countryCode(country)
    val edge = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    val shape = RoundedCornerShape(4.dp)
    // 36x24 keeps the flag at a 3:2 ratio, and every drawing below scales from the canvas size.
    val sized = modifier.size(width = 36.dp, height = 24.dp)
    if (code == null) {
        GramIcon(
            kind = GramIconType.GLOBE,
            color = MaterialTheme.colorScheme.primary,
            modifier = sized.semantics {
                // An empty or whitespace-only label trims to an empty display name, so the
                // description falls back to a fixed word instead of being blank.
                contentDescription = countryDisplayName(country).ifBlank { "Сервер" }
            },
        )
        // Returning early keeps the Canvas from also being composed for unknown labels.
        return
    }
    // The clip comes before the border so stripe fills cannot show past the rounded corners.
    Canvas(
        modifier = sized
            .clip(shape)
            .border(0.5.dp, edge, shape)
            .semantics { contentDescription = "Флаг: ${countryDisplayName(country)}" },
    ) {
        val w = size.width
        val h = size.height
        when (code) {
            "NL" -> {
                // The red base fills the whole canvas, and the next two rects overdraw the middle
                // and bottom thirds, leaving only the top third red.
                drawRect(color = Color(0xFFAE1C28))
                drawRect(color = Color.White, topLeft = Offset(0f, h / 3f), size = Size(w, h / 3f))
                drawRect(color = Color(0xFF21468B), topLeft = Offset(0f, h * 2f / 3f), size = Size(w, h / 3f))
            }
            "RO" -> {
                // This follows the same overdraw order as NL, but with vertical thirds.
                drawRect(color = Color(0xFF002B7F))
                drawRect(color = Color(0xFFFCD116), topLeft = Offset(w / 3f, 0f), size = Size(w / 3f, h))
                drawRect(color = Color(0xFFCE1126), topLeft = Offset(w * 2f / 3f, 0f), size = Size(w / 3f, h))
            }
            "US" -> {
                val red = Color(0xFFB22234)
                val blue = Color(0xFF3C3B6E)
                // There are 13 equal stripes, so at h = 26 each stripe is 2 tall.
                val stripe = h / 13f
                drawRect(color = Color.White)
                // The red stripes start at 0, 2·stripe, …, 12·stripe, giving 7 red stripes with
                // the top and bottom both red, while the white base shows through the 6 gaps.
                repeat(7) { i ->
                    drawRect(
                        color = red,
                        topLeft = Offset(0f, i * stripe * 2f),
                        size = Size(w, stripe),
                    )
                }
                // The canton spans the top 7 stripes and 42% of the width.
                val canton = Size(w * 0.42f, stripe * 7f)
                drawRect(color = blue, size = canton)
                // Rows alternate between 6 and 5 stars: 5·6 + 4·5 = 50.
                repeat(9) { row ->
                    val cols = if (row % 2 == 0) 6 else 5
                    repeat(cols) { col ->
                        val cx = (col + if (row % 2 == 0) 0.5f else 1f) * canton.width / 6f
                        val outer = canton.height / 20f
                        val cy = (row + 0.5f) * canton.height / 9f
                        val path = Path()
                        for (p in 0 until 10) {
                            // Ten vertices at 36° steps from straight up alternate between the
                            // outer radius and 0.4 of it, which traces a five-pointed star.
                            val a = p * PI / 5 + -PI / 2
                            val r = if (p % 2 == 0) outer else 0.4f * outer
                            val x = cos(a).toFloat() * r + cx
                            val y = sin(a).toFloat() * r + cy
                            if (p == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        path.close()
                        drawPath(path, Color.White)
                    }
                }
            }
            "CA" -> {
                val red = Color(0xFFD80621)
                // The white base with red quarter bands on both sides leaves the centre half white
                // for the leaf.
                drawRect(color = Color.White)
                // Red side bands, a quarter of the width each.
                drawRect(color = red, topLeft = Offset.Zero, size = Size(w / 4f, h))
                drawRect(color = red, topLeft = Offset(w * 3f / 4f, 0f), size = Size(w / 4f, h))
                // Simplified maple leaf, vertices as fractions of the flag size.
                val path = Path()
                // The 25 leaf vertices mirror about x = 0.5, starting at the top tip, and stretch
                // with w and h independently.
                val pts = arrayOf(
                    0.50f to 0.14f, 0.46f to 0.29f, 0.42f to 0.25f, 0.44f to 0.44f,
                    0.36f to 0.35f, 0.36f to 0.43f, 0.31f to 0.43f, 0.35f to 0.54f,
                    0.32f to 0.58f, 0.45f to 0.69f, 0.43f to 0.76f, 0.49f to 0.74f,
                    0.49f to 0.88f, 0.51f to 0.88f, 0.51f to 0.74f, 0.57f to 0.76f,
                    0.55f to 0.69f, 0.68f to 0.58f, 0.65f to 0.54f, 0.69f to 0.43f,
                    0.64f to 0.43f, 0.64f to 0.35f, 0.56f to 0.44f, 0.58f to 0.25f,
                    0.54f to 0.29f,
                )
                pts.forEachIndexed { i, (fx, fy) ->
                    val x = w * fx
                    val y = h * fy
                    // The first vertex opens the path, each later one adds an edge, and close()
                    // joins the last vertex back to the tip.
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                drawPath(path, red)
            }
        }
    }
}
