/*
 * Builds the list of launchable apps that can be offered for exclusion from the VPN, and checks a
 * single installed package against the same rules. load gathers package names from launcher and TV
 * launcher activities, caps them at MAX_ROUTING_APPS and drops disabled apps and apps without the
 * INTERNET permission. It labels each remaining app and classifies it through
 * routingAppRestriction. canExcludeInstalled repeats the enabled and INTERNET checks and also
 * requires a NONE restriction.
 */
package io.prirofen.android.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal class AppRoutingCatalog(context: Context) {
    private val manager = context.packageManager
    private val ownPackage = context.packageName
    private val ownUid = context.applicationInfo.uid

    fun load(): RoutingCatalog {
        // Both launcher categories are queried so that phone and TV apps are included. Names are
        // sorted before the cap, so the capped subset is alphabetical and the same on every call.
        val resolved = listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER).flatMap { category ->
            manager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
        }.mapNotNull { it.activityInfo?.applicationInfo?.packageName }
            .filter(::validRoutingPackage)
            .distinct()
            .sorted()
        val apps = resolved.take(MAX_ROUTING_APPS).mapNotNull { packageName ->
            try {
                // A package removed between the query and this lookup throws
                // NameNotFoundException, and the catch below drops it from the list.
                val info = manager.getApplicationInfo(packageName, 0)
                if (
                    !info.enabled ||
                    manager.checkPermission(Manifest.permission.INTERNET, packageName) !=
                    PackageManager.PERMISSION_GRANTED
                ) return@mapNotNull null
                // The label has control characters removed, is trimmed and is cut to 100
                // characters. If nothing is left, the package name is used instead.
                RoutingApp(
                    packageName,
                    manager.getApplicationLabel(info).toString()
                        .filter { !it.isISOControl() }
                        .trim()
                        .take(100)
                        .ifBlank { packageName },
                    restriction(packageName, info.uid),
                )
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }.sortedWith(compareBy<RoutingApp> { it.label.lowercase() }.thenBy { it.packageName })
        // The truncation flag counts names before filtering. For example, 1030 resolved names give
        // true even if some of the first 1024 are later dropped.
        return RoutingCatalog(apps, resolved.size > MAX_ROUTING_APPS)
    }

    fun canExcludeInstalled(packageName: String): Boolean {
        // The own package is rejected here, before any lookup is done.
        if (!validRoutingPackage(packageName) || packageName == ownPackage) return false
        return try {
            val info = manager.getApplicationInfo(packageName, 0)
            info.enabled &&
                manager.checkPermission(Manifest.permission.INTERNET, packageName) ==
                PackageManager.PERMISSION_GRANTED &&
                restriction(packageName, info.uid) == RoutingAppRestriction.NONE
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * A null package list becomes an empty set, which never equals setOf(packageName), so it
     * yields SHARED_UID unless an earlier branch matches.
     */
    private fun restriction(packageName: String, uid: Int): RoutingAppRestriction = routingAppRestriction(
        packageName,
        ownPackage,
        uid,
        ownUid,
        manager.getPackagesForUid(uid)?.toSet().orEmpty(),
    )
}
