/*
 * Provides the pieces of a Compose settings screen: a page header with a back button, titled
 * groups, dividers, tappable rows, radio choice rows, notes and a full-width action button.
 * SettingsGroup puts its content in a Column inside one rounded Surface, so rows and dividers
 * passed to it stack into a single card. SettingsRow can lead with a SettingsIconTile, which tints
 * a rounded square and has the private SettingsIconGlyph stroke the chosen icon on a 24 by 24
 * grid. No state is kept; each element draws only from its parameters and the MaterialTheme colors
 * and typography.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsPageHeader(
    title: String,
    onBack: () -> Unit,
    backTag: String,
) {
    // The back button sits above the title, and its 48dp minimum height keeps the touch target at
    // least that tall. Zero start padding puts its content at the column's left edge, where the
    // title also starts.
    Column(Modifier.fillMaxWidth()) {
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag(backTag)
                .semantics { contentDescription = "Назад" },
            contentPadding = PaddingValues(start = 0.dp, end = 12.dp),
            content = backButtonContent,
        )
        // Marking the title as a heading lets screen readers jump to it.
        Text(
            text = title,
            modifier = Modifier.padding(top = 4.dp).semantics { heading() },
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 25.sp, fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
fun SettingsGroup(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Null, empty or whitespace-only titles skip the caption. Otherwise the title is shown in
        // upper case and indented 14dp, and spacedBy(8.dp) puts 8dp between it and the card.
        if (!title.isNullOrBlank()) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.padding(horizontal = 14.dp).semantics { heading() },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.1.sp),
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Content runs in a plain Column, so rows stack with no gap. Separators appear only
            // where the caller adds SettingsDivider.
            Column(content = content)
        }
    }
}

@Composable
fun SettingsDivider(leadingInset: Dp = 16.dp) {
    // The line starts after leadingInset, leaving that much of the left edge empty; the 16dp
    // default equals a row's horizontal padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = leadingInset),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
    )
}

@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    value: String? = null,
    icon: SettingsIcon? = null,
    enabled: Boolean = true,
    testTag: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // BoxWithConstraints exposes maxWidth for the stacking choice below. At font scale 1.3, or in
    // a 280dp-wide slot, stackValue is true and the value is drawn under the subtitle. At scale
    // 1.0 and 360dp it stays on the right.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // With large fonts or narrow screens the value moves under the title.
        val stackValue = LocalDensity.current.fontScale > 1.25f || maxWidth < 300.dp
        // Order matters here. clickable comes before padding, so the padded area is part of the
        // touch target, and merged semantics make title, subtitle and value one node that is read
        // together. The click modifier and test tag are added only when their values are non-null.
        // With a null onClick the row has no click handling, yet enabled = false still fades it to
        // 48% alpha.
        val rowModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .then(
                onClick?.let {
                    Modifier.clickable(enabled = enabled, role = Role.Button, onClick = it)
                } ?: Modifier,
            )
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .alpha(if (enabled) 1f else 0.48f)
        // Children are spaced 12dp apart and centred vertically. The text Column takes all the
        // width left after the icon, trailing value and chevron.
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            icon?.let { SettingsIconTile(it) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp))
                }
                // This block and the trailing value below test opposite values of stackValue, so
                // at most one of them shows the value; null or blank values show in neither.
                if (stackValue && !value.isNullOrBlank()) {
                    Text(value, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp))
                }
            }
            // The trailing value is capped at 30% of the row's maximum width, which is 108dp when
            // maxWidth is 360dp, so the title keeps most of the row.
            if (!stackValue && !value.isNullOrBlank()) {
                Text(
                    text = value,
                    modifier = Modifier.widthIn(max = this@BoxWithConstraints.maxWidth * 0.3f),
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                )
            }
            // The chevron appears whenever onClick is given, even when the row is disabled.
            if (onClick != null) {
                GramIcon(GramIconType.CHEVRON_RIGHT, colors.onSurfaceVariant.copy(alpha = 0.6f), modifier = Modifier.size(16.dp))
            }
        }
    }
}

@Composable
fun SettingsChoiceRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    enabled: Boolean = true,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // selectable on the whole row handles taps and reports the radio role and selected state.
    // Because it comes before padding, the padding is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .alpha(if (enabled) 1f else 0.48f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium))
            // Unlike SettingsRow, this row shows the subtitle for any non-null value, even a blank
            // one.
            if (subtitle != null) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // With onClick = null the RadioButton has no click handling of its own, so taps go to the
        // row's selectable and the button only shows the state.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
    }
}

@Composable
fun SettingsNote(text: String, warning: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    // A warning note is boxed in a rounded surface tinted with the primary color at 8% alpha and
    // padded 16dp. A plain note is bare text with 2dp side padding.
    if (warning) {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), color = colors.primary.copy(alpha = 0.08f)) {
            Text(text, Modifier.padding(16.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        Text(text, Modifier.padding(horizontal = 2.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SettingsAction(text: String, enabled: Boolean = true, testTag: String? = null, onClick: () -> Unit) {
    // The button spans the full width and is at least 52dp tall. The test tag is added only when
    // one is given.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).then(testTag?.let { Modifier.testTag(it) } ?: Modifier),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) { Text(text, textAlign = TextAlign.Center) }
}

@Composable
fun SettingsIconTile(icon: SettingsIcon, size: Dp = 32.dp) {
    val primary = MaterialTheme.colorScheme.primary
    // Corner radius and glyph size scale with size. At the 32dp default the corner is about 9.9dp
    // and the glyph square about 18.2dp, centred on a 10% primary tint.
    Box(
        Modifier.size(size).background(primary.copy(alpha = 0.1f), RoundedCornerShape(size * 0.31f)),
        contentAlignment = Alignment.Center,
    ) {
        SettingsIconGlyph(icon, Modifier.size(size * 0.57f))
    }
}

@Composable
private fun SettingsIconGlyph(icon: SettingsIcon, modifier: Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        // Glyphs are drawn on a 24x24 grid scaled to the canvas size.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // line and poly are defined outside withTransform but called only inside it, so their
        // coordinates and 1.7 stroke width are grid units and are scaled too. On a 48px canvas sx
        // is 2, so a stroke is 3.4px wide; on a canvas that isn't square, sx and sy differ and
        // strokes stretch unevenly.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(primary, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.7f, cap = StrokeCap.Round)
        }
        // poly moves to the first point and draws straight segments through the rest. With close =
        // true a last segment returns to the start. Only the outline is stroked.
        fun poly(vararg points: Pair<Float, Float>, close: Boolean = false) {
            val path = Path()
            points.forEachIndexed { index, point ->
                if (index == 0) path.moveTo(point.first, point.second) else path.lineTo(point.first, point.second)
            }
            if (close) path.close()
            drawPath(path, primary, style = Stroke(width = 1.7f, cap = StrokeCap.Round))
        }
        // Scaling about the origin maps grid point (24, 24) to the canvas's bottom-right corner.
        withTransform({ scale(sx, sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.7f, cap = StrokeCap.Round)
            when (icon) {
                SettingsIcon.ACCOUNT -> {
                    drawCircle(primary, 3.6f, Offset(12f, 7f), style = stroke)
                    // A 180-degree sweep starting at 180 degrees draws the top half of the oval
                    // spanning x 4 to 20 and y 13 to 27, so the arc reaches down only to y 20.
                    drawArc(primary, 180f, 180f, false, Offset(4f, 13f), Size(16f, 14f), style = stroke)
                }
                SettingsIcon.CONNECTION -> {
                    // Three 6 by 5 boxes sit at the top centre and the two bottom corners. They
                    // are joined by a bracket along y 12 and a stem running from the top box down
                    // to it.
                    drawRoundRect(primary, Offset(9f, 2f), Size(6f, 5f), CornerRadius(1f, 1f), style = stroke)
                    drawRoundRect(primary, Offset(2f, 17f), Size(6f, 5f), CornerRadius(1f, 1f), style = stroke)
                    drawRoundRect(primary, Offset(16f, 17f), Size(6f, 5f), CornerRadius(1f, 1f), style = stroke)
                    poly(5f to 17f, 5f to 12f, 19f to 12f, 19f to 17f)
                    line(12f, 7f, 12f, 12f)
                }
                SettingsIcon.SHIELD -> {
                    // The first, closed polygon is the outline; the second, open one is a check
                    // shape inside it.
                    poly(12f to 2f, 20f to 5f, 20f to 12f, 17f to 18f, 12f to 22f, 7f to 18f, 4f to 12f, 4f to 5f, close = true)
                    poly(8f to 11f, 11f to 14f, 16f to 9f)
                }
                SettingsIcon.APPS -> {
                    // The nested loops place four 7 by 7 squares at (3,3), (3,14), (14,3) and
                    // (14,14).
                    listOf(3f, 14f).forEach { x ->
                        listOf(3f, 14f).forEach { y ->
                            drawRoundRect(primary, Offset(x, y), Size(7f, 7f), CornerRadius(1.5f, 1.5f), style = stroke)
                        }
                    }
                }
                SettingsIcon.ACCESS -> {
                    // A circle of radius 5 at (8, 8) has a diagonal running to (21, 21), with two
                    // short strokes branching off it.
                    drawCircle(primary, 5f, Offset(8f, 8f), style = stroke)
                    poly(12f to 12f, 21f to 21f)
                    poly(17f to 17f, 20f to 14f)
                    poly(20f to 20f, 23f to 17f)
                }
                SettingsIcon.APPEARANCE -> {
                    // The three cubic curves form one closed outline, which is stroked rather than
                    // filled.
                    val path = Path().apply {
                        moveTo(20f, 14f)
                        cubicTo(16f, 17f, 8f, 14f, 9f, 4f)
                        cubicTo(0f, 7f, 3f, 21f, 13f, 21f)
                        cubicTo(17f, 21f, 20f, 18f, 20f, 14f)
                        close()
                    }
                    drawPath(path, primary, style = stroke)
                }
                SettingsIcon.DIAGNOSTICS -> {
                    poly(2f to 12f, 6f to 12f, 9f to 5f, 14f to 20f, 17f to 12f, 22f to 12f)
                }
                SettingsIcon.INFO -> {
                    drawCircle(primary, 9f, Offset(12f, 12f), style = stroke)
                    // Calls without a stroke style use the default fill, so this dot is solid
                    // while the ring is only an outline.
                    drawCircle(primary, 1f, Offset(12f, 7.5f))
                    line(12f, 11f, 12f, 17f)
                }
                SettingsIcon.DOWNLOAD -> {
                    poly(3f to 15f, 3f to 21f, 21f to 21f, 21f to 15f)
                    line(12f, 2f, 12f, 16f)
                    poly(7f to 11f, 12f to 16f, 17f to 11f)
                }
                SettingsIcon.DOCUMENT -> {
                    poly(5f to 2f, 14f to 2f, 20f to 8f, 20f to 22f, 5f to 22f, close = true)
                    poly(14f to 2f, 14f to 8f, 20f to 8f)
                    line(9f, 13f, 16f, 13f)
                    line(9f, 17f, 16f, 17f)
                }
                SettingsIcon.SERVER -> {
                    // Two 20 by 7 bars are drawn at tops 3 and 14. Each gets a dot and a line on
                    // its centre line, at y 6.5 and 17.5.
                    listOf(3f, 14f).forEach { top ->
                        drawRoundRect(primary, Offset(2f, top), Size(20f, 7f), CornerRadius(2f, 2f), style = stroke)
                        val centerY = top + 3.5f
                        drawCircle(primary, 1f, Offset(6f, centerY))
                        line(11f, centerY, 18f, centerY)
                    }
                }
            }
        }
    }
}
