package io.prirofen.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState

/**
 * Shared scrollable layout for settings sub-pages, with a header and back action above the
 * caller's content.
 */
@Composable
private fun SettingsDetailPage(
    title: String,
    tag: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Scroll comes before padding, so the padding scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag(tag)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The back button gets the same test tag on every detail page; only the page itself
        // carries the caller's tag.
        SettingsPageHeader(title, onBack, "settings-detail-back")
        content()
    }
}

// Account row of the settings index; opens the account page when clicked.
@Composable
private fun ColumnScope.settingsIndexAccountItem(
    onNavigate: (GramSettingsRoute) -> Unit,
    scheme: ColorScheme,
    state: AccessState
) {
    // Clickable comes before padding, so the padded edge also responds to taps; merged semantics
    // make screen readers announce the icon and both texts as one button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .testTag("settings-account")
            .clickable (
                role = Role.Button,
                onClick = { onNavigate(GramSettingsRoute.ACCOUNT) }
            )
            .semantics(mergeDescendants = true) { }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsIconTile(SettingsIcon.ACCOUNT, 46.dp)
        // The weighted column takes the spare width, which keeps the chevron at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Any of these three states counts as having an account; only when all are false is a
            // sign-in prompt shown.
            Text(
                if (state.signedIn || state.renewalRequired || state.invitedAccess) "Аккаунт и подписка" else "Войти в Gram VPN",
                style = MaterialTheme.typography.titleMedium
            )
            // Renewal and blocked subscriptions show the summary in the error color.
            Text(
                settingsAccountSummary(state),
                color = if (state.renewalRequired || state.subscriptionBlocked) scheme.error else scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
            )
        }
        GramIcon(
            GramIconType.CHEVRON_RIGHT,
            color = scheme.onSurfaceVariant.copy(alpha = 0.6f),
            modifier = Modifier.size(16.dp)
        )
    }
}
