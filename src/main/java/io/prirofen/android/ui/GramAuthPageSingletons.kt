/*
 * Holds fixed button labels for a sign-in screen as RowScope lambdas in the vals of a single
 * object, each built once and reused on every access.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal object GramAuthPageSingletons {
  internal val otherSignInMethodButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Другой способ входа",
      textAlign = TextAlign.Center,
    )
  }

  /**
   * The update and license labels use the smaller labelMedium style, while the sign-in choices
   * keep the default style. All four labels center their text.
   */
  internal val updatesButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Обновления",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
  }

  internal val otherAccountButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Войти в другой аккаунт",
      textAlign = TextAlign.Center,
    )
  }

  internal val licensesButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Лицензии",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}
