/*
 * Renders the screen for Android's own VPN protection options: it shows whether always-on VPN and
 * lockdown (blocking traffic without VPN) are active and sends the user to the system VPN
 * settings. The layout is a fixed header, a scrollable middle that takes the remaining height, and
 * a button pinned at the bottom. The screen holds no state of its own. It reads only
 * state.systemAlwaysOn and state.systemLockdown and hands clicks to the onBack and
 * onOpenVpnSettings callbacks. ProtectionSetting turns each nullable flag into one of three status
 * labels.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.prirofen.android.vpn.VpnState

/**
 * Stateless page, so it redraws whenever the caller passes a new VpnState, for example after the
 * user returns from the system settings.
 */
@Composable
fun GramProtectionPage(
    state: VpnState,
    onBack: () -> Unit,
    onOpenVpnSettings: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("protection-page"),
    ) {
        // The header sits outside the scrolling column, so the back control stays visible while
        // the content scrolls.
        Box(
            modifier = Modifier.padding(
                start = 20.dp,
                top = 8.dp,
                end = 20.dp,
                bottom = 8.dp,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            SettingsPageHeader(
                title = "Постоянная защита",
                onBack = onBack,
                backTag = "protection-back",
            )
        }

        // weight(1f) lets this column fill only the height left between the header and the bottom
        // button, which keeps the button on screen; verticalScroll comes before padding, so the
        // padding scrolls together with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "Дополнительная защита, которой управляет Android.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )

            SettingsGroup {
                // The tag is put on the status text inside ProtectionSetting, so tests can read
                // the label for each flag separately.
                ProtectionSetting(
                    title = "Постоянный VPN",
                    subtitle = "Запуск после перезагрузки",
                    enabled = state.systemAlwaysOn,
                    tag = "always-on-status",
                )
                SettingsDivider()
                ProtectionSetting(
                    title = "Блокировать без VPN",
                    subtitle = "Интернет только через VPN",
                    enabled = state.systemLockdown,
                    tag = "lockdown-status",
                )
            }

            // The warning switches to the error color only when lockdown is known to be on; false
            // and null both keep the neutral color.
            Text(
                text = "При блокировке без VPN интернет недоступен, пока VPN не подключён, в том числе при переподключении или истёкшей подписке. Исключённые приложения тоже останутся без интернета.",
                style = MaterialTheme.typography.bodySmall,
                color = if (state.systemLockdown == true) colors.error else colors.onSurfaceVariant,
            )

            // The instruction groups take prebuilt content from GramProtectionPageSingletons
            // instead of building inline lambdas here.
            SettingsGroup(title = "Как настроить", content = GramProtectionPageSingletons.connectStepsContent)

            Text(
                text = "Названия пунктов зависят от телефона. Здесь же можно отключить защиту. При возвращении Gram VPN обновит её состояние.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )

            SettingsGroup(title = "После перезапуска", content = GramProtectionPageSingletons.accessAfterUnlockContent)

            SettingsGroup(content = GramProtectionPageSingletons.networkBlockedContent)
        }

        // The Surface paints the bar behind the bottom button with the surface color.
        Surface(color = colors.surface) {
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .heightIn(min = 52.dp)
                    .testTag("protection-open-android"),
                onClick = onOpenVpnSettings,
                shape = RoundedCornerShape(16.dp),
                content = GramProtectionPageSingletons.openSettingsButtonContent,
            )
        }
    }
}

/**
 * Shows one system option as a title, a subtitle and a status line, where enabled has three
 * states: on, off, or unread.
 */
@Composable
private fun ProtectionSetting(
    title: String,
    subtitle: String,
    enabled: Boolean?,
    tag: String,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
        // A null state means the system setting could not be read
        val statusText = when (enabled) {
            // A when over a Boolean? is exhaustive with true, false and null, so no else branch is
            // needed.
            true -> "Включено"
            false -> "Выключено"
            null -> "Проверьте в настройках Android"
        }
        // Only a confirmed true is shown in the primary color; false and null share the muted
        // color and differ only in their text.
        Text(
            text = statusText,
            modifier = Modifier.testTag(tag),
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled == true) colors.primary else colors.onSurfaceVariant,
        )
    }
}
