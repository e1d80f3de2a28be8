package io.prirofen.android.access

internal data class CatalogPlan(
    val terms: PlanTerms,
    val baseMonths: Int,
    val discountPercent: Int,
    val isBase: Boolean,
)
