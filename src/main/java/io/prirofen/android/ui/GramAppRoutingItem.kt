/*
 * Draws one row of an app-routing list and decides whether its switch may be flipped. Content
 * takes the app at index i from items, checks it against the draft exclusion set, and combines
 * editability, the exclusion cap and routingChangeAllowed on the saved and proposed sets into
 * canChange. The row sits in a Surface whose corners round only at the list ends, and drawing is
 * passed to GramAppRoutingItemContent with that state.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.prirofen.android.vpn.AppRoutingState
import io.prirofen.android.vpn.MAX_EXCLUDED_APPS
import io.prirofen.android.vpn.RoutingApp
import io.prirofen.android.vpn.routingChangeAllowed

/**
 * items supplies the row's app, while apps decides which index counts as last for corner rounding
 * and is passed on to the content builder.
 */
internal class GramAppRoutingItem(
    private val items: List<RoutingApp>,
    private val state: AppRoutingState,
    private val editable: Boolean,
    private val lockdown: Boolean?,
    private val colors: ColorScheme,
    private val apps: List<RoutingApp>,
    private val onToggle: (String, Boolean) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
// i must be a valid index into items.
val app = items[i]
    // direct is true when the package is already in the draft exclusion set.
    val direct = app.packageName in state.draftExcluded
    // An already excluded app can always be switched back; a new exclusion
    // must stay below the cap and be allowed by the routing policy.
    val canChange = editable && (direct || (
        app.canExclude &&
            state.draftExcluded.size < MAX_EXCLUDED_APPS &&
            routingChangeAllowed(
                state.savedExcluded,
                state.draftExcluded + app.packageName,
                lockdown,
            )
        ))
    // With three apps, index 0 rounds its top corners, index 2 its bottom corners, and index 1
    // stays square. A single app is both first and last, so all four round.
    Surface(
        shape = RoundedCornerShape(
            topStart = if (i == 0) 20.dp else 0.dp,
            topEnd = if (i == 0) 20.dp else 0.dp,
            bottomEnd = if (i == apps.lastIndex) 20.dp else 0.dp,
            bottomStart = if (i == apps.lastIndex) 20.dp else 0.dp,
        ),
        color = colors.surface,
    ) {
        // The builder's result is invoked at once, inside the Surface.
        GramAppRoutingItemContent(direct, canChange, onToggle, app, i, apps, colors)()
    }
    }
}
