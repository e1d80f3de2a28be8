package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.PlanCatalogState

/**
 * Renders nothing when the catalog is neither loading nor failed.
 */
@Composable
private fun TariffCatalogNotice(
    state: PlanCatalogState,
) {
    // Loading and error are checked separately, so a refresh that follows a failed load shows the
    // progress row and the error card together.
    if (state.loading) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tariffs-loading"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = if (state.catalog == null) "Загружаем тарифы" else "Обновляем тарифы",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    val error = state.error
    if (error != null) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tariffs-error"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // An error with a cached catalog means older prices stay on screen, so this note
                // warns about them.
                if (state.catalog != null) {
                    Text(
                        text = "Показаны последние загруженные цены. Перед оплатой обновите каталог.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun TariffLoginAction(
    state: AccessState,
    onLogin: () -> Unit,
    onCancelLogin: () -> Unit,
) {
    // Disabled while busy or waiting, so a second login cannot be started on top of one already in
    // progress.
    TextButton(
        onClick = onLogin,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("tariffs-login"),
        enabled = !state.busy && !state.waitingForLogin,
        contentPadding = PaddingValues(12.dp),
    ) {
        Text(
            when {
                state.waitingForLogin -> "Ожидаем входа"
                state.renewalRequired -> "Подтвердить доступ"
                else -> "Войти в аккаунт"
            },
        )
    }
    // While waiting, the main button is disabled, so this cancel button is the only way to reset
    // the attempt if the browser was closed.
    if (state.waitingForLogin) {
        SettingsNote(
            "Подтвердите вход в браузере и вернитесь в приложение. Если браузер закрыт, можно отменить ожидание и начать снова.",
        )
        TextButton(
            onClick = onCancelLogin,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("tariffs-cancel-login"),
        ) {
            Text("Отменить и открыть снова")
        }
    }
}
