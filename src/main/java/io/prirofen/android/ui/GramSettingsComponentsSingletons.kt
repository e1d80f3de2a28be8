/*
 * Supplies a fixed composable for a back button's contents: a 22 dp back icon, an 8 dp gap and a
 * text label.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon tint is fixed to the theme's primary color rather than the surrounding content color,
 * so it ignores the tint the enclosing button supplies.
 */
val backButtonContent: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
    GramIcon(GramIconType.BACK, MaterialTheme.colorScheme.primary, Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = "Назад")
}
