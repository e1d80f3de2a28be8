/*
 * Draws the bottom tab bar, a placeholder tariffs page and the tab icons. GramBottomNavigation
 * measures every GramPage label off-screen in SemiBold and compares each width with an equal share
 * of the row. It then weights the tabs either equally or by measured width. The caller owns the
 * selection: it passes the selected key in and gets back the key of the tapped page.
 * GramNavigationIcon draws each icon as Canvas shapes placed at fractions of the icon size, and
 * hands the settings page to GramIcon.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal val signInButtonLabel: @Composable RowScope.() -> Unit = { 
        androidx.compose.material3.Text(text = "Войти в аккаунт")
    }

@Composable
fun GramBottomNavigation(
    selected: String,
    onSelect: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The remembered measurer sizes labels before layout, so tab widths can be chosen from the
    // text.
    val labelMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelMedium
    Surface(
        color = colors.surface,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .testTag("bottom-navigation"),
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(color = colors.outline.copy(alpha = 0.65f))
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val density = LocalDensity.current
                // Compact spacing applies only when the row is narrower than 350 dp and the font
                // scale is also above 1.15. Either condition alone keeps the normal values.
                val compact = maxWidth < 350.dp && density.fontScale > 1.15f
                val sidePadding = if (compact) 12.dp else 16.dp
                val itemPadding = if (compact) 2.dp else 4.dp
                val gap = if (compact) 4.dp else 8.dp
                // Labels are measured in SemiBold, the heavier of the two weights used below, so
                // the reserved width also covers the active tab.
                val idealWidths = GramPage.entries.associateWith { page ->
                    val textWidth = with(density) {
                        labelMeasurer.measure(
                            page.label,
                            labelStyle.copy(fontWeight = FontWeight.SemiBold),
                            softWrap = false,
                            maxLines = 1,
                        ).size.width.toDp()
                    }
                    // The ideal width adds item padding on both sides plus 2 dp, with a 48 dp
                    // floor. Example: 60 dp of text with normal 4 dp padding gives 60 + 8 + 2 = 70
                    // dp, and 30 dp of text gives 48 dp.
                    maxOf(textWidth + itemPadding * 2 + 2.dp, 48.dp)
                }
                // Example: a 360 dp row with normal spacing leaves 360 − 32 − 16 = 312 dp, which
                // is then divided by the number of pages.
                val expectedItemWidth =
                    (maxWidth - sidePadding * 2 - gap * 2) /
                        GramPage.entries.size
                // Items share the row equally only when every label fits; otherwise weight by label width.
                val fitsEqually = idealWidths.values.all { it <= expectedItemWidth }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sidePadding, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    GramPage.entries.forEach { page ->
                        val active = selected == page.key
                        val tint =
                            if (active) colors.primary else colors.onSurfaceVariant
                        // The ideal width's dp value is used as a plain weight, so tabs with ideal
                        // widths of 70 and 140 dp get one and two parts of the row. Clip comes
                        // before background and selectable, so the highlight and the touch
                        // feedback take the rounded shape. Padding comes last, so it lies inside
                        // the tappable area.
                        Column(
                            modifier = Modifier
                                .weight(if (fitsEqually) 1f else idealWidths.getValue(page).value)
                                .heightIn(min = 56.dp)
                                .testTag("nav-${page.key}")
                                .clip(RoundedCornerShape(18.dp))
                                .background(
                                    if (active) colors.primaryContainer.copy(alpha = 0.65f)
                                    else Color.Transparent,
                                )
                                .selectable(
                                    selected = active,
                                    role = Role.Tab,
                                    onClick = { onSelect(page.key) },
                                )
                                .semantics { contentDescription = page.label }
                                .padding(horizontal = itemPadding, vertical = 5.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            GramNavigationIcon(
                                page,
                                tint,
                                Modifier.size(22.dp),
                            )
                            // Only the active label uses SemiBold. Inactive labels use Medium,
                            // which fits within the width measured above.
                            Text(
                                page.label,
                                color = tint,
                                style = labelStyle,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A static placeholder whose only action hands control to onLogin.
 */
@Composable
fun GramEmptyTariffsPage(onLogin: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .testTag("tariffs-page")
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Тарифы", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Здесь появятся актуальные тарифы Gram VPN.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = onLogin, content = signInButtonLabel)
    }
}

@Composable
private fun GramNavigationIcon(page: GramPage, color: Color, modifier: Modifier) {
    // Settings uses the shared GramIcon and returns early, so the Canvas below never has to draw a
    // SETTINGS case.
    if (page == GramPage.SETTINGS) {
        GramIcon(GramIconType.SETTINGS, color, modifier)
        return
    }
    Canvas(modifier) {
        // Stroke width is one twelfth of the canvas width, about 1.83 dp for the 22 dp icon, with
        // round caps.
        val stroke = Stroke(width = size.width / 12f, cap = StrokeCap.Round)
        when (page) {
            GramPage.MAIN -> {
                // The path has two subpaths: the first moveTo draws a peaked line from 13% to 87%
                // of the width. The second draws an open outline of walls with a raised notch
                // between 42% and 58%.
                val p = Path().apply {
                    moveTo(size.width * .13f, size.height * .45f)
                    lineTo(size.width * .5f, size.height * .12f)
                    lineTo(size.width * .87f, size.height * .45f)
                    moveTo(size.width * .23f, size.height * .37f)
                    lineTo(size.width * .23f, size.height * .86f)
                    lineTo(size.width * .42f, size.height * .86f)
                    lineTo(size.width * .42f, size.height * .63f)
                    lineTo(size.width * .58f, size.height * .63f)
                    lineTo(size.width * .58f, size.height * .86f)
                    lineTo(size.width * .77f, size.height * .86f)
                    lineTo(size.width * .77f, size.height * .37f)
                }
                drawPath(p, color, style = stroke)
            }
            else -> {
                // Every page other than MAIN and SETTINGS gets this outline. The rounded square is
                // inset 16% on each side, because 0.16 + 0.68 = 0.84, and its corner radius is 14%
                // of the width.
                drawRoundRect(
                    color,
                    Offset(size.width * .16f, size.height * .16f),
                    Size(size.width * .68f, size.height * .68f),
                    CornerRadius(size.width * .14f, size.width * .14f),
                    style = stroke,
                )
                // The three lines share this start x. They end at 67%, 59% and 49% of the width,
                // stepping 17% down the height, so each line is shorter than the one above.
                val lineX = size.width * .33f
                drawLine(color,
                    Offset(lineX, size.height * .36f),
                    Offset(size.width * .67f, size.height * .36f),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color,
                    Offset(lineX, size.height * .53f),
                    Offset(size.width * .59f, size.height * .53f),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color,
                    Offset(lineX, size.height * .7f),
                    Offset(size.width * .49f, size.height * .7f),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
