package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.PlanTerms

// Content of a single tariff row: duration, price, selection control and active marker.
@Composable
private fun BoxWithConstraintsScope.tariffPlanRowContent(
    plan_val: PlanTerms,
    isActive: Boolean,
    scheme: ColorScheme,
    isSelected: Boolean,
) {
    // Narrow rows or large font scales move the price below the main row.
    val compactPrice = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.15f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1 gives the labels the leftover width, so the price and radio button keep
            // their natural size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = durationLabel(plan_val.durationDays),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "${dayLabel(plan_val.durationDays)} · ${deviceLabel(plan_val.deviceLimit)}",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown only when compactPrice is false; the branch below covers the true case, so the
            // price appears exactly once, either inline here or on its own line.
            if (!compactPrice) {
                Text(
                    text = formatPlanPrice(plan_val.priceRubMinor),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            // A null onClick gives the radio button no click handling of its own, so it only
            // reflects isSelected.
            RadioButton(
                selected = isSelected,
                onClick = null,
                modifier = if (isSelected) {
                    // This tag exists only on the selected row, so a lookup by plan id finds at
                    // most one selected tariff.
                    Modifier.testTag("tariff-selected-${plan_val.id}")
                } else {
                    Modifier
                },
            )
        }
        // Complement of the inline price above. For example, a 320 dp row at font scale 1.2 still
        // lands here.
        if (compactPrice) {
            Text(
                text = formatPlanPrice(plan_val.priceRubMinor),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        if (isActive) {
            Text(
                text = "Ваш активный тариф",
                color = scheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.testTag("tariff-active-${plan_val.id}"),
            )
        }
    }
}
