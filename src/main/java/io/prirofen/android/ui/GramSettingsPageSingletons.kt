/*
 * Keeps the settings page's fixed dialog, button and row contents as top-level composable lambdas
 * with hardcoded Russian strings. ColumnScope entries render a SettingsRow, RowScope entries a
 * button label, and lambdas without a receiver a dialog title or body text.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A sample row with the SHIELD icon, shown so the selected theme can be previewed.
 */
val themePreviewContent: @Composable ColumnScope.() -> Unit = {
                SettingsRow(title = "Gram VPN", subtitle = "Так выглядит выбранная тема", icon = SettingsIcon.SHIELD)
            }

val logoutCancelButtonLabel: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Отмена") }

/**
 * Has no receiver, so it fits a dialog's text slot rather than a button.
 */
val removeAccessWarningText: @Composable () -> Unit = {
            Text(text = "Сохранённый доступ будет удалён с этого устройства, а VPN отключится. Чтобы подключиться снова, потребуется вход или добавление доступа.")
        }

val reconnectConfirmButtonLabel: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Переподключить") }

val reconnectCancelButtonLabel: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Отмена") }

val reconnectDialogTitle: @Composable () -> Unit = { Text(text = "Переподключить VPN?") }

/**
 * The body warns that the connection may drop briefly.
 */
val reconnectDialogText: @Composable () -> Unit = {
            Text(text = "Изменение параметров переподключит активный VPN. На короткое время соединение может прерваться.")
        }

/**
 * Shows the ACCOUNT icon, and its subtitle says the method is chosen in the browser.
 */
val signInMethodRow: @Composable ColumnScope.() -> Unit = {
                SettingsRow(title = "Способ входа", subtitle = "Выбирается в браузере", icon = SettingsIcon.ACCOUNT)
            }
