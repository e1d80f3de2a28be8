package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState

// Content of the access bottom sheet; every action hides the sheet before it runs.
@Composable
private fun ColumnScope.ModalSheetContent(
    scheme: ColorScheme,
    state: AccessState,
    onAddAccess: () -> Unit,
    onSignOut: () -> Unit,
    onOption2: () -> Unit,
    onOption3: () -> Unit,
    onOption4: () -> Unit,
    textEnabled: Boolean,
    sheetVisible: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
) {
    // The two paddings add up, giving 24dp on the top and sides and 48dp at the bottom. They sit
    // after verticalScroll, so the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Добавить доступ", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Выберите способ входа в браузере. Подписка и серверы вашего аккаунта появятся автоматически.",
            color = scheme.onSurfaceVariant,
        )
        // This is disabled while busy or while a login is pending, so a second login cannot start
        // on top of one in progress.
        Button(
            onClick = { sheetVisible.value = false; onAddAccess() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && !state.waitingForLogin,
        ) {
            Text("Войти в аккаунт")
        }
        // Sign-out ignores waitingForLogin and is blocked only while busy.
        if (state.signedIn) {
            OutlinedButton(
                onClick = { sheetVisible.value = false; onSignOut() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) {
                Text("Выйти из аккаунта")
            }
        }
        HorizontalDivider(color = scheme.outline)
        OutlinedButton(
            onClick = { sheetVisible.value = false; onOption2() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Опция 2")
        }
        OutlinedButton(
            onClick = { sheetVisible.value = false; onOption3() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Опция 3")
        }
        // This only swaps the sheet for the text dialog. Its input goes out later through
        // submitInput.
        OutlinedButton(
            onClick = {
                sheetVisible.value = false
                dialogVisible.value = true
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Опция 4 — текстовый ввод")
        }
        // onOption4 is bound here, to the fifth button, and is gated by textEnabled.
        TextButton(
            onClick = { sheetVisible.value = false; onOption4() },
            enabled = textEnabled,
        ) {
            Text("Опция 5 — заглушка, подключённое устройство")
        }
    }
}

// Takes the typed text, closes the dialog and clears the field before handing the text on.
private fun submitInput(onSubmit: (String) -> Unit, dialogVisible: MutableState<Boolean>, input: MutableState<String>) {
    // The text is read before the field is cleared, because onSubmit runs only after the reset and
    // would otherwise receive an empty string.
    val value = input.value
    dialogVisible.value = false
    input.value = ""
    onSubmit(value)
}
