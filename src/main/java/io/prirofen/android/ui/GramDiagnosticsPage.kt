package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.prirofen.android.diagnostics.DiagnosticReport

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

/*
 * Renders the diagnostics screen from a report the caller owns. The page keeps no state of its own
 * and only fires callbacks. A fixed header sits above a scrolling middle section. Whether the
 * report is null decides what that section shows: with no report it offers a create action, and
 * with a report it shows the case code, a selectable preview and a refresh action. Refresh calls
 * the same create callback, so the caller is expected to supply a new report, and recomposition
 * then switches branches. A share bar is pinned below the scroll area only while a report exists.
 */
/**
 * Nullness of report is the single switch between the "no report yet" and "report ready" layouts.
 * shareAvailable defaults to true, so callers only pass it to disable sharing.
 */
@Composable
fun GramDiagnosticsPage(
    report: DiagnosticReport?,
    onBack: () -> Unit,
    onCreateReport: () -> Unit,
    onShareReport: (DiagnosticReport) -> Unit,
    shareAvailable: Boolean = true,
) {
    // Read once so all the secondary texts below use the same onSurfaceVariant colour.
    val colors = MaterialTheme.colorScheme

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("diagnostics-page"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header lives outside the scrolling column, so the back action stays reachable
        // however far the content is scrolled.
        Box(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            SettingsPageHeader(
                title = "Диагностика",
                onBack = onBack,
                backTag = "diagnostics-back",
            )
        }
        // weight(1f) gives this column only the height left after the header and the optional
        // share bar, which keeps that bar on screen. Because verticalScroll comes before padding,
        // the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Информация о подключении поможет разобраться с проблемой.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            SettingsGroup(content = diagnosticsInfoRows)
            // No report yet, so the only action is to ask the caller to build one.
            if (report == null) {
                Button(
                    onClick = onCreateReport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("diagnostics-create"),
                    shape = RoundedCornerShape(16.dp),
                    content = prepareReportButtonLabel,
                )
            } else {
                // report is a parameter, so it is smart-cast to non-null inside this branch and
                // its fields can be read directly.
                SettingsGroup(title = "Отчёт готов") {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The case code is tagged separately so tests can find it apart from the
                        // preview body.
                        Text(
                            text = "Код обращения: ${report.caseId}",
                            modifier = Modifier.testTag("diagnostics-case-id"),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = "Просмотрите содержимое перед отправкой. " +
                                "Новые события появятся после обновления отчёта.",
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    SettingsDivider()
                    // SelectionContainer lets the user select and copy the preview. Monospace
                    // keeps any column alignment in the report text.
                    SelectionContainer {
                        Text(
                            text = report.text,
                            modifier = Modifier
                                .padding(16.dp)
                                .testTag("diagnostics-preview"),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Refresh reuses onCreateReport rather than a separate callback. The new events
                // mentioned in the hint text only appear once the caller passes a rebuilt report.
                OutlinedButton(
                    onClick = onCreateReport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("diagnostics-refresh"),
                    shape = RoundedCornerShape(16.dp),
                    content = refreshReportButtonLabel,
                )
            }
            // These notes sit outside the if/else, so they show both before and after a report
            // exists.
            Text(
                text = "Без токенов, конфигураций, адресов сайтов, IP-адресов, " +
                    "данных аккаунта и сырых журналов.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "Ничего не отправляется автоматически. Снимок состояния " +
                    "и последних проверок. Доступность конкретного аккаунта Google не проверяется.",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Placed after the weighted scroll column, so this bar is pinned at the bottom and never
        // scrolls away.
        if (report != null) {
            Surface(
                color = colors.surface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The lambda captures the report shown in this composition, so sharing sends
                    // exactly the report being previewed.
                    Button(
                        onClick = { onShareReport(report) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("diagnostics-share"),
                        shape = RoundedCornerShape(16.dp),
                        enabled = shareAvailable,
                        content = shareReportButtonLabel,
                    )
                    // Explains the disabled share button. It appears only when a report exists but
                    // sharing is unavailable.
                    if (!shareAvailable) {
                        Text(
                            text = "На устройстве недоступна отправка отчёта.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
