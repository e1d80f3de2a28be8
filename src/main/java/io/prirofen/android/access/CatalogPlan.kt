/*
 * Data holder for a plan's terms, base months, discount percentage and base flag.
 */
package io.prirofen.android.access

data class CatalogPlan(
    val terms: PlanTerms,
    val baseMonths: Int,
    val discountPercent: Int,
    val isBase: Boolean,
)
