package io.prirofen.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun TransportChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // clip comes before background and selectable so the fill and the press ripple both follow the
    // 16dp rounded corners. Role.RadioButton lets accessibility services announce this as one
    // option of a group.
    BoxWithConstraints(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.primaryContainer else Color.Transparent)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // On a narrow pill with a large font scale, fall back to the smaller
        // labelMedium so the label still fits.
        val labelStyle = when {
            maxWidth < 100.dp && LocalDensity.current.fontScale > 1.15f -> MaterialTheme.typography.labelMedium
            maxWidth < 100.dp -> MaterialTheme.typography.labelLarge
            else -> MaterialTheme.typography.labelLarge
        }
        Text(
            label,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp),
            color = (if (selected) colors.primary else colors.onSurfaceVariant).copy(alpha = if (enabled) 1f else 0.45f),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 2,
            style = labelStyle,
        )
    }
}

@Composable
fun TrafficStat(label: String, bytes: Long, icon: GramIconType, compact: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        GramIcon(
            kind = icon,
            color = colors.primary,
            modifier = Modifier.size(if (compact) 16.dp else 18.dp),
        )
        Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
        // Compact puts label and value on one line. Otherwise the value sits above the label in a
        // larger style.
        if (compact) {
            Text(label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(4.dp))
            Text(formatBytes(bytes), style = MaterialTheme.typography.labelMedium)
        } else {
            Column {
                Text(formatBytes(bytes), style = MaterialTheme.typography.titleMedium)
                Text(label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Clamps negative counts to 0, then divides by powers of 1024 and keeps one decimal. For example,
 * 1_572_864 gives "1.5 МБ" and 1023 gives "1023 Б". With no locale passed, String.format uses the
 * device default, so the separator may be a comma.
 */
private fun formatBytes(bytes: Long): String {
    val safe = bytes.coerceAtLeast(0)
    return when {
        safe >= 1_073_741_824 -> String.format("%.1f ГБ", safe / 1_073_741_824.0)
        safe >= 1_048_576 -> String.format("%.1f МБ", safe / 1_048_576.0)
        safe >= 1024 -> String.format("%.1f КБ", safe / 1024.0)
        else -> "$safe Б"
    }
}
