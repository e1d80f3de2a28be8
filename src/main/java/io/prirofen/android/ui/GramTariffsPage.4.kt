package io.prirofen.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import io.prirofen.android.access.CatalogPlan

/**
 * Selection and being the current plan are separate flags, so a card can be selected without being
 * current, or current without being selected.
 */
@Composable
private fun TariffPlanRow(
    plan: CatalogPlan,
    selected: Boolean,
    current: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val terms = plan.terms
    // The whole card is one selectable radio-button area.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("tariff-card-${terms.id}")
            .background(if (selected) colorScheme.primary.copy(alpha = 0.07f) else colorScheme.surface)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics {
                // Reflects only whether this is the current plan; the radio-button selection state
                // comes from selectable.
                stateDescription = if (current) "Активный тариф" else "Предложение тарифа"
            },
    ) {
        // Passing this gives the content the card's width constraints.
        tariffPlanRowBox(terms, current, colorScheme, selected, this)
    }
}
