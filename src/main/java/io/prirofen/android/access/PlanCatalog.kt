/*
 * Holds a versioned plan list with its update time kept as text.
 */
package io.prirofen.android.access

data class PlanCatalog(
    val version: Long,
    val updatedAt: String,
    val plans: List<CatalogPlan>,
)
