package io.prirofen.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shared by the update dialog.
internal object ComposableSingletonsUpdateDialogKt {
    /**
     * Stored on the object, so each label lambda is created once and shared by every composition
     * of the dialog.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Установить")
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}
