/*
 * Covers per-app exclusion from the VPN: package-name syntax, the 256-entry cap, lockdown
 * narrowing, draft refresh after a reload, per-app restrictions derived from UIDs, the shared
 * AppRouting state holder, and the AppRoutingPreferences file. Robolectric supplies the
 * application context, whose noBackupFilesDir holds app-routing.json. The toggle test writes
 * AppRouting.mutable directly, so it depends on that singleton's state.
 */
package io.prirofen.android.vpn

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRoutingTest {
    /**
     * The app's own package, which must never be excluded.
     */
    private val own = "io.prirofen.android"

    @Test
    fun exclusionsMustBeValidForeignPackagesAndAtMost256() {
        assertTrue(validRoutingPackage("com.example.app"))
        // A single segment is refused, and so is a segment starting with a digit.
        assertFalse(validRoutingPackage("app"))
        assertFalse(validRoutingPackage("com.1example"))
        assertThrows(IllegalArgumentException::class.java) { validateExcludedPackages(setOf(own), own) }
        assertThrows(IllegalArgumentException::class.java) {
            // 0..256 yields 257 names, one over the cap.
            validateExcludedPackages((0..256).map { "com.example.a$it" }.toSet(), own)
        }
        // The predicate drops x.y, and the result comes back as a sorted list.
        assertEquals(listOf("a.b", "c.d"), effectiveRoutingExclusions(setOf("c.d", "x.y", "a.b"), own) { it != "x.y" })
    }

    @Test
    fun lockdownOnlyNarrowsTheSavedListAndARefreshKeepsEligibleDraftEdits() {
        // With the third argument true, only removals from the saved set pass; with null,
        // additions pass too.
        assertTrue(routingChangeAllowed(setOf("a.b", "c.d"), setOf("a.b"), true))
        assertFalse(routingChangeAllowed(setOf("a.b"), setOf("a.b", "c.d"), true))
        assertTrue(routingChangeAllowed(setOf("a.b"), setOf("a.b", "c.d"), null))
        // ERROR counts as idle for editing, while CONNECTING does not.
        assertTrue(routingIdle(VpnStatus.ERROR))
        assertFalse(routingIdle(VpnStatus.CONNECTING))
        val edited = AppRoutingState(savedExcluded = setOf("a.b"), draftExcluded = setOf("a.b", "c.d", "e.f"), loading = false)
        // The draft added c.d and e.f. After the refresh, c.d is still eligible and is kept, and
        // e.f is dropped.
        assertEquals(setOf("a.b", "c.d"), refreshedRoutingDraft(edited, setOf("a.b"), setOf("a.b", "c.d")))
        // While loading, the draft is replaced by the newly saved set.
        assertEquals(setOf("x.y"), refreshedRoutingDraft(edited.copy(loading = true), setOf("x.y"), setOf("x.y", "c.d")))
    }

    @Test
    fun onlyAppsWithTheirOwnNonSystemUidMayBeExcluded() {
        // The own package is flagged first. 1_001_000 is Android's system app id 1000 in user 10,
        // so the check looks past the user part of the UID. 1_010_002 with a single package is
        // excludable.
        assertEquals(RoutingAppRestriction.GRAM_VPN, routingAppRestriction(own, own, 10_001, 10_001, setOf(own)))
        assertEquals(RoutingAppRestriction.SYSTEM_UID, routingAppRestriction("a.b", own, 1_001_000, 10_001, setOf("a.b")))
        assertEquals(RoutingAppRestriction.SHARED_UID, routingAppRestriction("a.b", own, 10_002, 10_001, setOf("a.b", "c.d")))
        assertEquals(RoutingAppRestriction.NONE, routingAppRestriction("a.b", own, 1_010_002, 10_001, setOf("a.b")))
    }

    @Test
    fun toggleExcludesOnlyExcludableAppsWhileIdle() {
        AppRouting.mutable.value = AppRoutingState(
            apps = listOf(RoutingApp("com.a.app", "A"), RoutingApp("com.s.app", "S", RoutingAppRestriction.SYSTEM_UID)),
            loading = false,
            errorMessage = "old",
        )
        // Toggling a restricted app is ignored entirely, and even the old error survives.
        AppRouting.toggle("com.s.app", true)
        assertEquals("old", AppRouting.state.value.errorMessage)
        AppRouting.toggle("com.a.app", true)
        assertEquals(setOf("com.a.app"), AppRouting.state.value.draftExcluded)
        // A successful toggle clears errorMessage.
        assertNull(AppRouting.state.value.errorMessage)
        AppRouting.discardDraft()
        assertEquals(emptySet<String>(), AppRouting.state.value.draftExcluded)
    }

    @Test
    fun preferencesKeepASortedListAndFlagAnInvalidFile() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = AppRoutingPreferences(context)
        // A missing file loads as an empty, valid list.
        assertEquals(SavedAppRouting(emptySet()), preferences.load())
        preferences.save(setOf("com.b.app", "com.a.app"))
        val file = File(context.noBackupFilesDir, "app-routing.json")
        // Names are written sorted under schema 1.
        assertEquals("""{"schema":1,"excluded":["com.a.app","com.b.app"]}""", file.readText())
        assertEquals(SavedAppRouting(setOf("com.a.app", "com.b.app")), preferences.load())
        // One unknown key invalidates the whole file, which loads as empty with invalid set.
        file.writeText("""{"schema":1,"excluded":[],"extra":true}""")
        assertEquals(SavedAppRouting(emptySet(), invalid = true), preferences.load())
        assertThrows(IllegalArgumentException::class.java) { preferences.save(setOf(context.packageName)) }
    }
}
