/*
 * Draws a login provider's logo as filled vector paths on a Compose canvas. The path strings for
 * the chosen provider are parsed once and cached per provider, then scaled from a 24x24 design
 * space to the canvas size at draw time. Entries marked Color.Unspecified take a theme color when
 * drawn, while Google's segments carry fixed ARGB colors. The canvas clears its semantics, so
 * accessibility services do not announce the mark.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.clearAndSetSemantics

import io.prirofen.android.access.LoginProvider

@Composable
fun AuthProviderMark(
    provider: LoginProvider,
    modifier: Modifier = Modifier,
) {
    val foreground = MaterialTheme.colorScheme.onPrimary
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on provider only, so parsing reruns only when the provider changes; theme colors are
    // read outside this block and never force a reparse.
    val paths = remember(provider) {
        val definitions = when (provider) {
            // The Long values hold alpha in the top byte, as Color(Long) expects.
            LoginProvider.GOOGLE -> googlePaths.map { (color, data) -> Color(color) to data }
            LoginProvider.TELEGRAM -> listOf(
                Color.Unspecified to "M21.4 3.5 18.2 20c-.24 1.17-.88 1.45-1.78.9l-4.87-3.59-2.35 2.27c-.26.26-.48.48-.99.48l.35-4.95 9.01-8.14c.39-.35-.09-.55-.6-.2L5.83 13.78l-4.8-1.5c-1.04-.33-1.06-1.04.22-1.54L20.02 3.5c.87-.32 1.63.2 1.38 0Z",
            )
            LoginProvider.WALLET -> listOf(
                Color.Unspecified to "M5.4 3H18.6C20.6 3 21.7 5.2 20.5 6.9L12.8 19.8C12.4 20.5 11.6 20.5 11.2 19.8L3.5 6.9C2.3 5.2 3.4 3 5.4 3ZM5.4 5C5 5 4.8 5.4 5 5.8L11 15.8V5ZM13 5V15.8L19 5.8C19.2 5.4 19 5 18.6 5Z",
            )
        }
        definitions.map { (color, data) ->
            color to PathParser().parsePathString(data).toPath()
        }
    }
    Canvas(modifier.clearAndSetSemantics { }) {
        // Path data is authored on a 24x24 viewport.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // The x and y factors are separate, so a 48x24 canvas gives 2 and 1 and stretches the
        // mark; scaling about Offset.Zero maps the point (12,12) to (24,12).
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            paths.forEach { (color, path) ->
                val resolved = if (color == Color.Unspecified) {
                    // WALLET is filled with the primary color; TELEGRAM is filled with onPrimary.
                    if (provider == LoginProvider.WALLET) primary else foreground
                } else {
                    color
                }
                drawPath(path = path, color = resolved)
            }
        }
    }
}

/**
 * The segments are drawn in list order, so where they overlap, a later segment paints over an
 * earlier one.
 */
private val googlePaths = listOf(
    0xFF4285F4L to "M21.6 12.23c0-.71-.06-1.39-.18-2.05H12v3.88h5.38a4.6 4.6 0 0 1-2 3.03v2.52h3.23c1.9-1.75 2.99-4.32 2.99-7.38Z",
    0xFF34A853L to "M12 22c2.7 0 4.96-.89 6.61-2.39l-3.23-2.52c-.9.6-2.04.96-3.38.96-2.6 0-4.81-1.76-5.6-4.12H3.06v2.59A10 10 0 0 0 12 22Z",
    0xFFFBBC05L to "M6.4 13.93a6 6 0 0 1 0-3.86V7.48H3.06a10 10 0 0 0 0 9.04l3.34-2.59Z",
    0xFFEA4335L to "M12 5.95c1.47 0 2.79.5 3.82 1.5l2.87-2.87A9.6 9.6 0 0 0 12 2a10 10 0 0 0-8.94 5.48l3.34 2.59A6 6 0 0 1 12 5.95Z",
)
