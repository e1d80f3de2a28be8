package io.prirofen.android.ui

import androidx.compose.ui.graphics.Color

/** Gram design tokens. */
object GramColors {
    /**
     * Dark palette in ARGB form, where the 0xFF alpha makes every colour fully opaque.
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
     * Light variants exist only for these five roles.
     */
    val LightBackground = Color(0xFFF5F8FC)
    val LightSurface = Color(0xFFFFFFFF)
    val LightText = Color(0xFF122236)
    val LightTextMuted = Color(0xFF526477)
    val LightPrimary = Color(0xFF006AAB)
}
