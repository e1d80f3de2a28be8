/*
 * Shows an update dialog whose title, body and buttons are all chosen from the phase in
 * UpdateState, and draws nothing when the phase is HIDDEN. The dialog holds no state of its own.
 * Each button only calls one of the callbacks it was given, so the caller must move the state to
 * the next phase.
 */
package io.prirofen.android.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun UpdateDialog(
    state: UpdateState,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onCheck: () -> Unit,
) {
    // Returning early here means none of the `when` blocks below ever sees HIDDEN.
    if (state.phase == UpdatePhase.HIDDEN) return
    // Read once into a local so that the null check below smart-casts, and so that the body and
    // the ERROR retry button both see the same value.
    val release = state.release
    AlertDialog(
        modifier = Modifier.testTag("app-update-dialog"),
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (state.phase) {
                    // Any phase not listed here gets the generic title, and AVAILABLE is one of
                    // those.
                    UpdatePhase.CHECKING -> "Проверяем обновления"
                    UpdatePhase.UP_TO_DATE -> "У вас последняя версия"
                    UpdatePhase.DOWNLOADING -> "Загружаем обновление"
                    UpdatePhase.VERIFYING -> "Проверяем обновление"
                    UpdatePhase.READY -> "Обновление готово"
                    UpdatePhase.ERROR -> "Не удалось обновить приложение"
                    else -> "Вышло обновление Gram VPN"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Once a release is known, its version and notes appear in every visible phase;
                // blank notes are left out.
                if (release != null) {
                    Text("Версия ${release.versionName}")
                    if (release.notes.isNotBlank()) Text(release.notes)
                }
                when (state.phase) {
                    UpdatePhase.CHECKING, UpdatePhase.VERIFYING -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    UpdatePhase.DOWNLOADING -> {
                        val expected = release?.artifact?.size
                        // The progress is downloaded bytes divided by the artifact size, clamped
                        // to 0..1. For example, 512 of 1024 bytes gives 0.5 and shows "50%". If
                        // bytes pass the size the bar stays full, and a missing size keeps it at
                        // 0.
                        val fraction = if (expected != null) (state.bytes.toFloat() / expected).coerceIn(0f, 1f) else 0f
                        LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                        Text("${(fraction * 100).toInt()}%")
                    }
                    UpdatePhase.READY -> Text("Подтвердите обновление в системном окне Android.")
                    UpdatePhase.AVAILABLE -> Text("Настройки и доступ сохранятся. Android попросит подтвердить установку.")
                    else -> Unit
                }
                // A non-null error message is shown whatever the phase is.
                state.errorMessage?.let { Text(it) }
            }
        },
        confirmButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE -> TextButton(onClick = onDownload) { Text("Обновить") }
                UpdatePhase.READY -> TextButton(onClick = onInstall) { Text("Установить") }
                UpdatePhase.UP_TO_DATE -> TextButton(onClick = onDismiss) { Text("Хорошо") }
                // The retry button starts a new check when no release was found, and otherwise
                // starts the download again.
                UpdatePhase.ERROR -> TextButton(onClick = if (release == null) onCheck else onDownload) { Text("Повторить") }
                else -> Unit
            }
        },
        dismissButton = {
            if (state.phase != UpdatePhase.UP_TO_DATE) {
                // The same dismiss button is labelled as cancel while checking, downloading or
                // verifying, and as later in the other phases.
                TextButton(onClick = onDismiss) {
                    Text(
                        if (state.phase == UpdatePhase.CHECKING || state.phase == UpdatePhase.DOWNLOADING || state.phase == UpdatePhase.VERIFYING) "Отмена" else "Позже",
                    )
                }
            }
        },
    )
}
