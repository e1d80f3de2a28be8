/*
 * Immutable screen state for editing which app identifiers are excluded, holding both the saved
 * set and the draft.
 */
package io.prirofen.android.vpn

data class AppRoutingState(
    val apps: List<RoutingApp> = emptyList(),
    val savedExcluded: Set<String> = emptySet(),
    val draftExcluded: Set<String> = emptySet(),
    val loading: Boolean = true,
    val saving: Boolean = false,
    val errorMessage: String? = null,
    val staleCount: Int = 0,
    val truncated: Boolean = false,
    val storageNeedsRepair: Boolean = false,
) {
    /**
     * Stays true while storage needs repair, even when the draft equals the saved set.
     */
    val hasChanges: Boolean get() = savedExcluded != draftExcluded || storageNeedsRepair
}
