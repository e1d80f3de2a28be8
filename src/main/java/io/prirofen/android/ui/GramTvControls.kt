/*
 * Provides Compose building blocks for a TV-style screen driven by a remote or keyboard.
 * TvFocusSurface is the core: it tracks focus in local state, and that state drives a slight
 * scale-up, a thicker border and a background change, while confirm keys are turned into clicks.
 * TvActionButton puts a text label inside that surface and passes primary on as selected, so the
 * background and the text color switch together. TvSectionTitle and TvInfoCard are layout pieces
 * with no focus handling of their own.
 */
package io.prirofen.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TvActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    focusRequester: FocusRequester? = null,
) {
    TvFocusSurface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        selected = primary,
        focusRequester = focusRequester,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 15.dp),
            color = if (primary) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun TvFocusSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    focusableWhenDisabled: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Set only from onFocusChanged below, and it drives the scale, border and background together.
    var focused by remember { mutableStateOf(false) }
    // Focus animates the scale between 1 and 1.025, so a 200dp-wide button grows to about 205dp
    // while focused.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.025f else 1f,
        label = "tv-focus",
    )
    val shape = RoundedCornerShape(14.dp)
    // Scale comes first in the chain, so the border, background and content all grow together.
    val focusModifier = modifier
        .scale(scale)
        .then(if (focusRequester == null) Modifier else Modifier.focusRequester(focusRequester))
        .onFocusChanged { focused = it.isFocused }
        .onPreviewKeyEvent { event ->
            // Remote/keyboard confirm keys activate on key-up; the key-down is consumed too.
            val activateKey = event.nativeKeyEvent.keyCode in setOf(
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_ENTER,
                android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
            )
            // Returning false passes other keys on, so D-pad arrows still move focus, and a
            // disabled surface ignores confirm keys.
            if (!enabled || !activateKey) {
                false
            } else {
                // Returning true stops both the down and the up event from travelling further, and
                // onClick runs only once, on the up.
                if (event.type == KeyEventType.KeyUp) onClick()
                true
            }
        }
        .border(
            width = if (focused) 3.dp else 1.dp,
            color = if (focused) colors.onSurface else if (selected) colors.primary else colors.outline.copy(alpha = 0.65f),
            shape = shape,
        )
        .clip(shape)
        .background(
            when {
                // Selected wins over focused, so a focused primary button keeps its primary
                // background and shows focus only through the border and the scale.
                selected -> colors.primary
                focused -> colors.primaryContainer
                else -> colors.surface
            }
        )
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .focusable(enabled = !enabled && focusableWhenDisabled)
        .heightIn(min = 56.dp)

    Box(
        modifier = focusModifier,
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
fun TvSectionTitle(
    title: String,
    subtitle: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
        )
        // A null subtitle adds no Text, so spacedBy inserts no gap under the title.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 17.sp,
                lineHeight = 23.sp,
            )
        }
    }
}

@Composable
fun TvInfoCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip and the border share the 18dp radius, and the padding comes after the border, so
    // content sits 22dp inside the outline.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), RoundedCornerShape(18.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}
