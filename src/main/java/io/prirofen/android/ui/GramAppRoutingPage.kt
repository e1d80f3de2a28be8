/*
 * Shows an app list that can be searched and toggled, a bottom bar with clear and save buttons,
 * and a dialog that confirms leaving. The page keeps only the search text and the dialog flag
 * itself; the list, the draft and the loading and saving flags all come from AppRoutingState, and
 * every change goes back out through the callbacks. Rows are built by GramAppRoutingItem from the
 * filtered list and keyed by package name. The header back button and the system back gesture both
 * go through the same leave check.
 */
package io.prirofen.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.prirofen.android.vpn.AppRoutingState
import io.prirofen.android.vpn.RoutingApp
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus

/**
 * Apps chosen here bypass the VPN. Toggles edit a draft; only Save applies it, and leaving with
 * unsaved changes asks first.
 */
@Composable
internal fun GramAppRoutingPage(
    state: AppRoutingState,
    vpn: VpnState,
    lockdown: Boolean?,
    onBack: () -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onDiscard: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onDismissError: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // rememberSaveable keeps the search text and the dialog flag across configuration changes such
    // as rotation, so an open leave dialog stays open.
    var query by rememberSaveable { mutableStateOf("") }
    var leaveDialog by rememberSaveable { mutableStateOf(false) }
    // The draft is frozen while the list loads, a save runs or the VPN changes state.
    val editable = !state.loading && !state.saving &&
        vpn.status != VpnStatus.CONNECTING && vpn.status != VpnStatus.DISCONNECTING
    // The query is trimmed and matched case-insensitively, and a blank query keeps every app. For
    // example, the query " ma " matches the label "Maps".
    val apps = state.apps.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) }
    // remember compares keys with equals, so a freshly filtered list with the same items still
    // counts as equal and the cached row builder is reused; a new onToggle instance rebuilds it.
    val row = remember(apps, state, editable, lockdown, colors, onToggle) {
        GramAppRoutingItem(apps, state, editable, lockdown, colors, apps, onToggle)
    }
    // With a dirty draft, leaving only opens the dialog; with no changes it navigates back at
    // once.
    val leave = { if (state.hasChanges) leaveDialog = true else onBack() }
    // While this page is composed, the system back gesture is routed through the same check as the
    // header button.
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize().testTag("app-routing-page")) {
        Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            SettingsPageHeader("Приложения без VPN", leave, "app-routing-back")
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // Rows follow each other without gaps, so their rounded ends read as one card.
            item(key = "intro") {
                Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsNote("Выбранные приложения подключаются напрямую, без VPN.")
                    // lockdown is nullable, and only an explicit true shows the warning; null is
                    // treated like false.
                    if (lockdown == true) {
                        SettingsNote("При блокировке без VPN исключённые приложения останутся без интернета.", warning = true)
                        TextButton(onClick = onOpenVpnSettings, modifier = Modifier.testTag("app-routing-vpn-settings")) {
                            Text("Открыть настройки Android")
                        }
                    }
                    // The button under the error only calls onDismissError.
                    state.errorMessage?.let { error ->
                        SettingsNote(error, warning = true)
                        TextButton(
                            onClick = onDismissError,
                            modifier = Modifier.testTag("app-routing-retry"),
                            content = GramAppRoutingPageSingletons.refreshListButtonLabel,
                        )
                    }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().testTag("app-routing-search"),
                        placeholder = GramAppRoutingPageSingletons.searchPlaceholder,
                        singleLine = true,
                    )
                }
            }
            // The progress bar is an extra item above the rows, and any apps already in state are
            // still listed below it.
            if (state.loading) {
                item(key = "loading", content = GramAppRoutingPageSingletons.loadingItem)
            }
            // Every package name must be unique, because LazyColumn throws on duplicate keys. The
            // key lambda casts each item to RoutingApp.
            items(
                apps.size,
                key = GramAppRoutingItemKey({ _, app -> (app as RoutingApp).packageName }, apps),
                contentType = GramAppRoutingItemContentType(apps),
            ) { index -> row.Content(this, index) }
        }
        Surface(color = colors.surface) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Clearing is offered only when the draft has at least one excluded app.
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("app-routing-clear"),
                    enabled = editable && state.draftExcluded.isNotEmpty(),
                    shape = RoundedCornerShape(16.dp),
                    content = GramAppRoutingPageSingletons.clearAllButtonLabel,
                )
                // Save needs unsaved changes. During a save, editable is false, so the button
                // shows the saving label while disabled.
                Button(
                    onClick = onSave,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("app-routing-save"),
                    enabled = editable && state.hasChanges,
                    shape = RoundedCornerShape(16.dp),
                ) { Text(if (state.saving) "Сохраняем…" else "Сохранить") }
            }
        }
    }
    // On confirm, onDiscard runs before onBack so the draft is dropped before the page is left.
    // Dismissing the dialog or pressing the keep-editing button only hides it and keeps the draft.
    if (leaveDialog) {
        AlertDialog(
            onDismissRequest = { leaveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        leaveDialog = false
                        onDiscard()
                        onBack()
                    },
                    modifier = Modifier.testTag("app-routing-discard"),
                    content = GramAppRoutingPageSingletons.discardButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { leaveDialog = false }, content = GramAppRoutingPageSingletons.keepEditingButtonLabel)
            },
            title = GramAppRoutingPageSingletons.leaveDialogTitle,
            text = GramAppRoutingPageSingletons.leaveDialogText,
        )
    }
}
