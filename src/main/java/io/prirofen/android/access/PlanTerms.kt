/*
 * Terms of one plan, as checked and built by PlanCatalogParser.terms.
 */
package io.prirofen.android.access

data class PlanTerms(
    val id: String,
    val slug: String,
    val name: String,
    val priceRubMinor: Long,
    val durationDays: Int,
    val deviceLimit: Int
)
