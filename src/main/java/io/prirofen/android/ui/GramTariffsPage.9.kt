package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun BoxWithConstraintsScope.tariffDetailContent(
    testTag: String,
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // On short screens the header scrolls with the content instead of staying pinned.
    val compactHeader = maxHeight < 260.dp
    Column(modifier = Modifier.fillMaxSize()) {
        if (!compactHeader) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 4.dp, bottom = 20.dp),
            ) {
                // Both header placements share one closeTestTag, and only one is ever composed.
                SettingsPageHeader(title = title, onBack = onBack, closeTestTag = "tariffs-detail-back")
            }
        }
        // weight(1f) gives this column whatever height the pinned header leaves. Padding is
        // applied after verticalScroll, so it scrolls with the content. The 4dp top padding in
        // compact mode matches the pinned header's top padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("$testTag-content")
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(
                    top = if (compactHeader) 4.dp else 0.dp,
                    bottom = 28.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Inside the scroll, the header is separated from the content by the 24dp spacing
            // rather than the 20dp bottom padding.
            if (compactHeader) {
                SettingsPageHeader(title = title, onBack = onBack, closeTestTag = "tariffs-detail-back")
            }
            content()
        }
    }
}
