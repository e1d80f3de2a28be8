/*
 * Holds the dark and light palette constants and maps them into Material 3 color schemes.
 * GramTheme picks the dark or light scheme by flag and wraps the given content in MaterialTheme.
 */
package io.prirofen.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Gram design tokens. */
object GramColors {
    /**
     * Dark palette, used only by the dark scheme below.
     */
    val Background = Color(0xFF10161F)
    val Surface = Color(0xFF18222F)
    val SurfaceRaised = Color(0xFF202D3D)
    val Border = Color(0xFF2B3B4F)
    val Text = Color(0xFFF4F8FC)
    val TextMuted = Color(0xFFA3B4C8)
    val Primary = Color(0xFF1EAEFB)
    val PrimarySoft = Color(0xFF163A54)
    val OnPrimary = Color(0xFF071A28)
    val Success = Color(0xFF68E0AD)
    val Error = Color(0xFFFF9A9A)

    /**
     * The light palette covers only primary, background, surface and text roles.
     */
    val LightBackground = Color(0xFFF5F8FC)
    val LightSurface = Color(0xFFFFFFFF)
    val LightText = Color(0xFF122236)
    val LightTextMuted = Color(0xFF526477)
    val LightPrimary = Color(0xFF006AAB)
}

/** Applies the Gram palette to MaterialTheme; the light scheme keeps Material defaults for the other roles. */
@Composable
fun GramTheme(dark: Boolean, content: @Composable () -> Unit) {
    // SurfaceRaised becomes surfaceVariant, and Border fills both outline roles.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = GramColors.Primary,
            onPrimary = GramColors.OnPrimary,
            primaryContainer = GramColors.PrimarySoft,
            background = GramColors.Background,
            onBackground = GramColors.Text,
            surface = GramColors.Surface,
            onSurface = GramColors.Text,
            surfaceVariant = GramColors.SurfaceRaised,
            onSurfaceVariant = GramColors.TextMuted,
            outline = GramColors.Border,
            outlineVariant = GramColors.Border,
            error = GramColors.Error,
        )
    } else {
        // The light scheme sets no onPrimary or error, so those roles keep the library defaults.
        lightColorScheme(
            primary = GramColors.LightPrimary,
            background = GramColors.LightBackground,
            onBackground = GramColors.LightText,
            surface = GramColors.LightSurface,
            onSurface = GramColors.LightText,
            onSurfaceVariant = GramColors.LightTextMuted,
        )
    }
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
