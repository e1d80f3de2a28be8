/*
 * Holds Compose RowScope content, a left arrow and the text "Настройки", for a back-to-settings
 * button.
 */
package io.prirofen.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val settingsBackButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "← Настройки")
}
