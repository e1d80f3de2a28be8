package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches a Button content slot, and the label text is fixed.
 */
internal val signInButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Войти в аккаунт")
    }
