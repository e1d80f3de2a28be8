/*
 * Defines four fixed Russian labels (update, install, retry, got it) as RowScope composable
 * lambdas, the content type Material 3 buttons take, so a button can use one directly.
 */
package io.prirofen.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shared by the update dialog.
internal object UpdateDialogButtonLabels {
    val updateLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }

    val installLabel: @Composable RowScope.() -> Unit = {
        Text("Установить")
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val understoodLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
