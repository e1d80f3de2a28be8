package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * Every body needs a RowScope receiver, so it fits only Row-scoped content slots. The two
 * labelMedium labels are styled smaller than the centred sign-in texts.
 */
internal object GramAuthPageSingletons {
  internal val `lambda$579704470`: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Другой способ входа",
      textAlign = TextAlign.Center,
    )
  }

  internal val `lambda$-1920348751`: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Обновления",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
  }

  internal val `lambda$1201761581`: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Войти в другой аккаунт",
      textAlign = TextAlign.Center,
    )
  }

  internal val `lambda$519998632`: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = "Лицензии",
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}
