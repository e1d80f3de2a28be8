package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Each value is built once when this object loads and then reused, so every caller gets the same
 * composable instance rather than a new lambda on each recomposition.
 */
internal object GramAppRoutingPageSingletons {
  internal val `lambda$-1249648403`: @Composable() () -> Unit = @Composable {
    Text(text = "Выйти и отменить изменения? Сохранённый список исключений останется прежним.")
  }

  internal val `lambda$-1115065714`: @Composable() () -> Unit = @Composable {
    Text(text = "Изменения не применены")
  }

  internal val `lambda$-411335012`: @Composable() () -> Unit = @Composable {
    Text(text = "Найти приложение")
  }

  internal val `lambda$-72975772`: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Убрать все")
  }

  /**
   * The LazyItemScope receiver means this can only run as a lazy list item. Keep the
   * "app-routing-loading" tag as it is, since lookups by test tag depend on it.
   */
  internal val `lambda$-441306978`: @Composable() LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
      modifier = Modifier.fillMaxWidth().testTag("app-routing-loading"),
    )
  }

  internal val `lambda$-1156651775`: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Обновить список")
  }

  internal val `lambda$-1667224971`: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Выйти без сохранения")
  }

  internal val `lambda$-1936390349`: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Продолжить редактирование")
  }
}
