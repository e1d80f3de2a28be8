/*
 * Builds the scrollable body of the add-access sheet: a title, a hint and a column of buttons
 * whose actions come in as callbacks. Availability is driven by the caller's enabled flag and by
 * the AccessState fields busy, waitingForLogin and signedIn. Button labels come from
 * GramScreenSingletons content lambdas. The file also has a helper that submits a text dialog's
 * input and resets the dialog state.
 */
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState

// Content of the access bottom sheet; every action hides the sheet before it runs.
@Composable
internal fun ColumnScope.AddAccessSheet(
    scheme: ColorScheme,
    state: AccessState,
    onLogin: () -> Unit,
    onActivate: () -> Unit,
    onPaste: () -> Unit,
    onScan: () -> Unit,
    onImport: () -> Unit,
    enabled: Boolean,
    onClose: () -> Unit,
    onLinkEntry: () -> Unit,
) {
    // verticalScroll lets the column scroll when it is taller than the sheet. The two padding
    // calls stack, so the bottom gets 48dp (24 + 24) while the other sides get 24dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Добавить доступ", style = MaterialTheme.typography.headlineSmall)
        // The hint uses onSurfaceVariant so it reads as secondary to the title.
        Text(
            "Выберите способ входа в браузере. Подписка и серверы вашего аккаунта появятся автоматически.",
            color = scheme.onSurfaceVariant,
        )
        // Login needs all three checks to pass. For example, enabled true, busy false and
        // waitingForLogin true still disables it, so a second login cannot start while one is
        // pending.
        Button(
            onClick = { onClose(); onLogin() },
            modifier = Modifier.fillMaxWidth().testTag("add-access-login"),
            enabled = enabled && !state.busy && !state.waitingForLogin,
            content = GramScreenSingletons.loginButton,
        )
        // Activation ignores waitingForLogin and is blocked only while busy.
        if (state.signedIn) {
            // This button is only composed when state.signedIn is true; otherwise it is absent,
            // not just disabled.
            OutlinedButton(
                onClick = { onClose(); onActivate() },
                modifier = Modifier.fillMaxWidth().testTag("add-access-activate"),
                enabled = enabled && !state.busy,
                content = GramScreenSingletons.activateDeviceText,
            )
        }
        HorizontalDivider(color = scheme.outline)
        // The paste, scan, link and import buttons check only enabled, so they stay usable while
        // busy or waitingForLogin is set.
        OutlinedButton(
            onClick = { onClose(); onPaste() },
            modifier = Modifier.fillMaxWidth().testTag("add-access-paste"),
            enabled = enabled,
            content = GramScreenSingletons.pasteFromBufferText,
        )
        OutlinedButton(
            onClick = { onClose(); onScan() },
            modifier = Modifier.fillMaxWidth().testTag("add-access-scan"),
            enabled = enabled,
            content = GramScreenSingletons.scanQrText,
        )
        OutlinedButton(
            onClick = {
                onClose()
                onLinkEntry()
            },
            modifier = Modifier.fillMaxWidth().testTag("add-access-link"),
            enabled = enabled,
            content = GramScreenSingletons.pasteLinkText,
        )
        // Unlike the buttons above, this one has no fillMaxWidth, so it is only as wide as its
        // content.
        TextButton(
            onClick = { onClose(); onImport() },
            modifier = Modifier.testTag("add-access-import"),
            enabled = enabled,
            content = GramScreenSingletons.importJsonText,
        )
    }
}

// Takes the typed text, closes the dialog and clears the field before handing the text on.
internal fun submitInput(onSubmit: (String) -> Unit, dialogVisible: MutableState<Boolean>, input: MutableState<String>) {
    // The text is captured before the field is reset, so onSubmit receives what was typed.
    val value = input.value
    dialogVisible.value = false
    input.value = ""
    // onSubmit runs last, so if it reopens the dialog or sets the input, those writes are not
    // overwritten by the resets above.
    onSubmit(value)
}
