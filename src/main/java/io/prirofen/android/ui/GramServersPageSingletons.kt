/*
 * Holds one prebuilt composable for the body of a button: a 20 dp add icon, an 8 dp gap, then a
 * text label, laid out left to right.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon takes its tint from LocalContentColor, so it follows the content color of the enclosing
 * button; the RowScope receiver gives it the content-slot shape of Material 3 buttons.
 */
val addAccessButtonContent: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
    GramIcon(GramIconType.ADD, LocalContentColor.current, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = "Добавить доступ")
}
