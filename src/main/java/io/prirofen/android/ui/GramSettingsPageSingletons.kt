package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Sample settings row with fixed text, used to show how the selected theme looks.
 */
val `lambda-1072280141`: @Composable ColumnScope.() -> Unit = {
                SettingsRow(title = "Gram VPN", subtitle = "Так выглядит выбранная тема", icon = SettingsIcon.SHIELD)
            }

val `lambda-509683862`: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Отмена") }

/**
 * Dialog body for removing saved access. It warns that the VPN also disconnects.
 */
val `lambda-210301724`: @Composable () -> Unit = {
            Text(text = "Сохранённый доступ будет удалён с этого устройства, а VPN отключится. Чтобы подключиться снова, потребуется вход или добавление доступа.")
        }

val `lambda-1175447549`: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Переподключить") }

val `lambda-1640973953`: @Composable @kotlin.Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = { Text(text = "Отмена") }

/**
 * Title, body and confirm label of the reconnect prompt shown before settings changes restart an
 * active VPN.
 */
val `lambda-176188988`: @Composable () -> Unit = { Text(text = "Переподключить VPN?") }

val `lambda-1584399739`: @Composable () -> Unit = {
            Text(text = "Изменение параметров переподключит активный VPN. На короткое время соединение может прерваться.")
        }

/**
 * Fixed row; its description says the sign-in method is chosen in the browser.
 */
val `lambda-1368844408`: @Composable ColumnScope.() -> Unit = {
                SettingsRow(title = "Способ входа", subtitle = "Выбирается в браузере", icon = SettingsIcon.ACCOUNT)
            }
