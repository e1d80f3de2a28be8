/*
 * Renders one row of an app-routing list as a composable: a tappable row with an icon tile showing
 * the app's initial, the app label, a status line chosen from the app's restriction, a
 * display-only checkbox, and a divider below every row but the last. A tap on the row goes through
 * a remembered AppToggleHandler, which reports the package name and the new checked state to
 * onToggle. The checked, canToggle, index and colors values are fixed per instance.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.prirofen.android.vpn.RoutingApp
import io.prirofen.android.vpn.RoutingAppRestriction

/**
 * The index and apps values are used only to decide whether this row draws a divider below it.
 */
class GramAppRoutingItemContent(
    private val checked: Boolean,
    private val canToggle: Boolean,
    private val onToggle: (String, Boolean) -> Unit,
    private val app: RoutingApp,
    private val index: Int,
    private val apps: List<RoutingApp>,
    private val colors: ColorScheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keyed on onToggle and app, so the same handler is reused across recompositions until
            // either changes; passing a new onToggle lambda each time creates a new handler.
            val handler =
                androidx.compose.runtime.remember(
                    onToggle,
                    app,
                ) {
                    AppToggleHandler(onToggle, app)
                }
            // The whole row carries toggleable semantics with Role.Checkbox, so a tap anywhere
            // flips the state; with canToggle false the row ignores taps.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = checked,
                            enabled = canToggle,
                            role = Role.Checkbox,
                            onValueChange = handler,
                        )
                        .heightIn(min = 76.dp)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("app-routing-app-${app.packageName}"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.size(38.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = colors.surfaceVariant,
                ) {
                    AppIconContent(app, colors)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = app.label,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Restricted apps get a fixed message whatever checked is; only
                    // RoutingAppRestriction.NONE depends on checked.
                    Text(
                        text =
                            when (app.restriction) {
                                RoutingAppRestriction.GRAM_VPN -> "Gram VPN всегда использует VPN"
                                RoutingAppRestriction.SYSTEM_UID -> "Системное приложение — всегда через VPN"
                                RoutingAppRestriction.SHARED_UID -> "Общее сетевое разрешение — всегда через VPN"
                                RoutingAppRestriction.UNAVAILABLE -> "Приложение недоступно"
                                // For unrestricted apps, checked means the app is shown as going
                                // without the VPN, and unchecked as going through it.
                                RoutingAppRestriction.NONE -> if (checked) "Без VPN" else "Через VPN"
                            },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                }
                // onCheckedChange is null, so the checkbox only mirrors the state; clicks reach
                // the row's toggleable modifier, giving one click target.
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    enabled = canToggle,
                )
            }
            // lastIndex is size minus one; with three apps, rows 0 and 1 draw a divider and row 2
            // does not.
            if (index != apps.lastIndex) {
                SettingsDivider(66.dp)
            }
        }
    }
}

/** Passes the row's package with the new checked state. */
private class AppToggleHandler(
    private val onToggle: (String, Boolean) -> Unit,
    private val app: RoutingApp,
) : (Boolean) -> Unit {
    /**
     * toggleable passes the negation of the current value, so a row shown checked sends false.
     */
    override fun invoke(checked: Boolean) {
        onToggle(app.packageName, checked)
    }
}

/** The app's initial on its icon tile. */
@Composable
private fun AppIconContent(app: RoutingApp, colors: ColorScheme) {
    Box(contentAlignment = Alignment.Center) {
        // take(1) on an empty label returns an empty string, so the tile is left blank and no
        // exception is thrown.
        Text(app.label.take(1).uppercase(), color = colors.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
    }
}
