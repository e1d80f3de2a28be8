/*
 * Runs one profile import for the account that started it, and updates the progress flag and
 * result message only while the activity still belongs to that account.
 */
package io.prirofen.android

import android.net.Uri

import androidx.compose.runtime.MutableState

import io.prirofen.android.access.NativeAccess

internal class ImportProfileAction(
    private val activity: MainActivity,
    private val owner: String?,
    private val uri: Uri,
    private val importing: MutableState<Boolean>,
    private val importMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        if (!activity.belongsToAccount(owner)) {
            return
        }
        importing.value = true
        val result = NativeAccess.importProfile(activity, uri)
        // This is checked again after the suspending import because the account may have changed
        // while it ran. In that case neither state is written.
        if (!activity.belongsToAccount(owner)) {
            return
        }
        importing.value = false
        importMessage.value = if (result.isSuccess) {
            "Доступ добавлен"
        } else {
            // When the exception or its message is null, the generic failure text is shown.
            result.exceptionOrNull()?.message ?: "Не удалось добавить доступ"
        }
    }
}
