/*
 * Holds fixed Compose content for an app-routing screen as lambdas in the vals of a single object,
 * so each is built once and every access returns the same instance. It covers the text for a
 * leave-without-saving dialog, a search placeholder, button labels, and a loading row for a lazy
 * list.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal object GramAppRoutingPageSingletons {
  /**
   * The dialog body says that discarding edits leaves the saved exclusion list unchanged.
   */
  internal val leaveDialogText: @Composable() () -> Unit = @Composable {
    Text(text = "Выйти и отменить изменения? Сохранённый список исключений останется прежним.")
  }

  internal val leaveDialogTitle: @Composable() () -> Unit = @Composable {
    Text(text = "Изменения не применены")
  }

  internal val searchPlaceholder: @Composable() () -> Unit = @Composable {
    Text(text = "Найти приложение")
  }

  /**
   * The RowScope receiver matches the content slot of Compose buttons, so these labels can be
   * passed directly as button content.
   */
  internal val clearAllButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Убрать все")
  }

  /**
   * Because no progress value is given, the bar is indeterminate and fills the row width. Its test
   * tag lets UI tests find it while the list loads.
   */
  internal val loadingItem: @Composable() LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
      modifier = Modifier.fillMaxWidth().testTag("app-routing-loading"),
    )
  }

  internal val refreshListButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Обновить список")
  }

  internal val discardButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Выйти без сохранения")
  }

  internal val keepEditingButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "Продолжить редактирование")
  }
}
