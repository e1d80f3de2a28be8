package io.prirofen.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.PlanTerms

/**
 * Terms only add the device row. The other rows and both notes always show.
 */
@Composable
private fun TariffBenefitsDetails(terms: PlanTerms?) {
    SettingsNote(
        text = "Возможности приложения для вашего VPN-доступа."
    )
    SettingsGroup(modifier = Modifier.testTag("tariff-benefits")) {
        // With null terms the device row and its divider are both skipped, so the group opens with
        // the encrypted-connection row and no leading divider.
        if (terms != null) {
            SettingsRow(
                title = "Устройства",
                detail = "Выбранный тариф: ${deviceLabel(terms.deviceLimit)}. Срок доступа — ${dayLabel(terms.durationDays)}.",
                icon = SettingsIcon.ACCOUNT
            )
            SettingsDivider(leadingInset = 60.dp)
        }
        SettingsRow(
            title = "Шифрованное подключение",
            detail = "VPN-соединение с сервером из вашего доступа.",
            icon = SettingsIcon.SHIELD
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Выбор подключения",
            detail = "Автоматический режим или ручной выбор доступного сервера и протокола.",
            icon = SettingsIcon.CONNECTION
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Приложения без VPN",
            detail = "Выберите приложения, которые будут подключаться напрямую. При системной блокировке без VPN для них действуют ограничения Android.",
            icon = SettingsIcon.APPS
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Постоянная защита",
            detail = "Постоянный VPN и блокировка соединений без VPN настраиваются в Android.",
            icon = SettingsIcon.SHIELD
        )
        SettingsDivider(leadingInset = 60.dp)
        SettingsRow(
            title = "Диагностика подключения",
            detail = "Подготовьте и просмотрите отчёт о подключении, прежде чем поделиться им.",
            icon = SettingsIcon.DIAGNOSTICS
        )
    }
    SettingsNote(
        text = "Доступные серверы и протоколы зависят от вашего VPN-доступа. Проверить их можно в настройках подключения."
    )
}

/**
 * Shared shell for tariff detail pages: the header sits outside AppList, and the caller's content
 * runs in that list's column scope.
 */
@Composable
private fun TariffDetailPage(
    title: String,
    tag: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // BoxWithConstraints is needed to read maxWidth for the tablet check.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .testTag(tag)
    ) {
        // Wide screens get a width-limited content column.
        val tabletDetail = this.maxWidth.value >= VpnLayout.TabletThreshold.value
        Column(Modifier.fillMaxSize()) {
            GramPageHeader(
                title = title,
                leadingTestTag = "tariffs-detail-back",
                onLeading = onBack
            )
            AppList(
                bottomPadding = 24.dp,
                containerModifier = Modifier.fillMaxSize(),
                contentModifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (tabletDetail) {
                            Modifier.widthIn(max = VpnLayout.TabletContentWidth)
                        } else {
                            // The empty Modifier adds nothing, so narrow screens keep the full
                            // width from fillMaxWidth.
                            Modifier
                        }
                    ),
                content = content
            )
        }
    }
}
