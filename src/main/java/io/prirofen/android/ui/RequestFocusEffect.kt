/*
 * Suspending helper that asks the given FocusRequester to take focus.
 */
package io.prirofen.android.ui

import androidx.compose.ui.focus.FocusRequester

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun RequestFocusEffect(focus: FocusRequester) {
    focus.requestFocus()
}
