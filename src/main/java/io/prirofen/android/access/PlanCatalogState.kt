/*
 * Snapshot of plan catalog loading: the result, an in-progress flag and error text.
 */
package io.prirofen.android.access

data class PlanCatalogState(
    val catalog: PlanCatalog? = null,
    val loading: Boolean = false,
    val error: String? = null
)
