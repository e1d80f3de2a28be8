/*
 * Holds the fixed Compose content for a VPN-protection settings page as object-level lambdas, so
 * each block is created once and every caller gets the same instance. The column blocks need a
 * ColumnScope receiver, and the button label needs a RowScope receiver; none of them take
 * parameters or share state.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GramProtectionPageSingletons {
    /**
     * Three numbered steps with a divider between each pair and none after the last: connect once,
     * pick Gram VPN in Android's VPN settings, then enable always-on VPN before blocking without
     * VPN.
     */
    val connectStepsContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow(
            title = "1. Подключитесь к Gram VPN",
            subtitle = "Хотя бы один раз на этом устройстве.",
        )
        SettingsDivider()
        SettingsRow(
            title = "2. Откройте настройки Android",
            subtitle = "Выберите Gram VPN в разделе VPN.",
        )
        SettingsDivider()
        SettingsRow(
            title = "3. Включите нужную защиту",
            subtitle = "Сначала «Постоянный VPN», затем при необходимости блокировку без VPN.",
        )
    }

    /**
     * A single row saying that after the first phone unlock the saved access is checked and a new
     * connection with a fresh timer starts.
     */
    val accessAfterUnlockContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow(
            title = "Доступ после разблокировки",
            subtitle = "Android использует сохранённый доступ после первой разблокировки телефона. Gram VPN проверяет его и начинает новое подключение с новым таймером.",
        )
    }

    val networkBlockedContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow(
            title = "Если интернет заблокирован",
            subtitle = "В настройках Android временно выключите блокировку без VPN. Подтвердите доступ, продлите подписку или войдите в Wi\u2011Fi. После подключения снова включите защиту.",
        )
    }

    /**
     * A RowScope receiver matches the content slot of a Material3 Button, so this supplies only
     * the label text.
     */
    val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Открыть настройки VPN Android")
    }
}
