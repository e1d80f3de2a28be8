/*
 * Holds the rules for app routing shared by the catalog and the preferences: package name
 * validity, size limits, lockdown checks, refreshing the draft and classifying app restrictions.
 */
package io.prirofen.android.vpn

internal const val MAX_EXCLUDED_APPS = 256
internal const val MAX_ROUTING_APPS = 1024

internal fun validRoutingPackage(value: String): Boolean {
    if (value.length !in 3..255) return false
    // A name needs at least two dot-separated segments, and each segment must start with a letter.
    // "com.app" passes and "app" fails.
    return value.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
}

internal fun validateExcludedPackages(values: Set<String>, ownPackage: String): Set<String> {
    require(values.size <= MAX_EXCLUDED_APPS)
    // Any oversized set, invalid name or own package throws IllegalArgumentException. Otherwise a
    // sorted copy is returned.
    return values.onEach { require(validRoutingPackage(it) && it != ownPackage) }.toSortedSet().toSet()
}

internal fun routingChangeAllowed(
    saved: Set<String>,
    candidate: Set<String>,
    lockdown: Boolean?,
): Boolean = lockdown != true || candidate.all(saved::contains)

internal fun routingIdle(status: VpnStatus): Boolean =
    status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR

internal fun refreshedRoutingDraft(
    previous: AppRoutingState,
    saved: Set<String>,
    eligible: Set<String>,
): Set<String> {
    // Unsaved edits are kept only once loading is done and there are changes. The intersection
    // drops apps that are no longer eligible.
    val source = if (previous.loading || !previous.hasChanges) saved else previous.draftExcluded
    return source.intersect(eligible)
}

internal fun effectiveRoutingExclusions(
    saved: Set<String>,
    ownPackage: String,
    canExclude: (String) -> Boolean,
): List<String> = validateExcludedPackages(saved, ownPackage)
    .filter(canExclude)
    .sorted()

internal fun routingAppRestriction(
    packageName: String,
    ownPackage: String,
    uid: Int,
    ownUid: Int,
    packagesForUid: Set<String>,
): RoutingAppRestriction = when {
    packageName == ownPackage || uid == ownUid -> RoutingAppRestriction.GRAM_VPN
    // The remainder is the per-user app id, and Android app ids below 10000 are system ids.
    uid % 100000 < 10000 -> RoutingAppRestriction.SYSTEM_UID
    // Any other package sharing the UID, or an empty package list, counts as shared.
    packagesForUid != setOf(packageName) -> RoutingAppRestriction.SHARED_UID
    else -> RoutingAppRestriction.NONE
}
