package io.prirofen.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Runs in a Column scope. The subtitles tell the user what the report holds and that it is
 * previewed first, so update them if either changes.
 */
internal val diagnosticsInfoRows: @Composable ColumnScope.() -> Unit = { 
        SettingsRow(title = "В отчёте", subtitle = 
            "Состояние VPN, версия приложения и последние попытки подключения.")
        SettingsDivider()
        SettingsRow(title = "Под вашим контролем", subtitle = 
            "Сначала просмотр, затем отправка приложению, которое вы выберете сами.")
    }

/**
 * The RowScope receiver fits a Button content slot directly.
 */
internal val shareReportButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Поделиться отчётом")
    }

internal val refreshReportButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Обновить отчёт")
    }

internal val prepareReportButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Подготовить отчёт")
    }
