package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val diagnosticsButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Диагностика")
    }

internal val gotItButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Понятно")
    }

/**
 * Unlike the button labels, this takes no RowScope receiver, so it fits a plain composable slot
 * such as a dialog title.
 */
internal val connectionFailedTitle: @Composable () -> Unit = { 
        androidx.compose.material3.Text(
            text = "Не удалось подключиться"
        )
    }

internal val cancelSignInButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Отменить вход")
    }
