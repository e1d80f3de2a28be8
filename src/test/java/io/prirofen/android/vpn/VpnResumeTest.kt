/*
 * Tests the rules for bringing the VPN back. canRestoreVpn weighs a stored VpnResumeIntent against
 * system always-on and user unlock, and restoreSourceMatches ties an intent to a source and
 * binding. isSystemVpnStart recognises the VpnService interface action, and VpnResumeStore keeps
 * the intent in noBackupFilesDir.
 */
package io.prirofen.android.vpn

import android.net.VpnService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnResumeTest {
    /**
     * An imported profile bound to b that the user wants connected.
     */
    private val wanted = VpnResumeIntent(ResumeSource.IMPORTED, "b", desiredConnected = true)

    @Test
    fun restoreNeedsAWantedConnectionUnlessAlwaysOnAndTheOptInAllowIt() {
        assertTrue(canRestoreVpn(wanted, systemAlwaysOn = false, userUnlocked = true))
        // A locked user blocks the restore.
        assertFalse(canRestoreVpn(wanted, systemAlwaysOn = false, userUnlocked = false))
        // Source NONE never restores, even with always-on.
        assertFalse(canRestoreVpn(wanted.copy(source = ResumeSource.NONE), systemAlwaysOn = true, userUnlocked = true))
        val userStop = wanted.copy(desiredConnected = false, stop = ResumeStop.USER)
        assertFalse(canRestoreVpn(userStop, systemAlwaysOn = false, userUnlocked = true))
        assertFalse(canRestoreVpn(userStop, systemAlwaysOn = true, userUnlocked = true))
        // A user stop is overridden only by always-on together with the opt-in.
        assertTrue(canRestoreVpn(userStop.copy(systemOptInMayResume = true), systemAlwaysOn = true, userUnlocked = true))
        // An ACCESS stop blocks even a wanted connection.
        assertFalse(canRestoreVpn(wanted.copy(stop = ResumeStop.ACCESS), systemAlwaysOn = false, userUnlocked = true))
        assertTrue(restoreSourceMatches(wanted, ResumeSource.IMPORTED, "b"))
        assertFalse(restoreSourceMatches(wanted, ResumeSource.MANAGED, "b"))
        // An empty intent matches nothing, even NONE with a null binding.
        assertFalse(restoreSourceMatches(VpnResumeIntent(), ResumeSource.NONE, null))
        assertTrue(isSystemVpnStart(true, VpnService.SERVICE_INTERFACE))
        // The flag alone is not enough without the interface action.
        assertFalse(isSystemVpnStart(true, null))
    }

    @Test
    fun systemProtectionIsReportedAsGivenOnlyOnceTheTunnelIsUp() {
        assertEquals(VpnSystemProtection(false, true), vpnSystemProtection(true, false, false, true))
        assertEquals(VpnSystemProtection(true, null), vpnSystemProtection(false, true, false, true))
        assertEquals(VpnSystemProtection(null, null), vpnSystemProtection(false, false, true, true))
    }

    @Test
    fun storeKeepsAnIntentAndReadsDamageAsAUserStop() {
        val context = RuntimeEnvironment.getApplication()
        val store = VpnResumeStore(context)
        assertEquals(VpnResumeIntent(), store.load())
        // The binding comes from resumeProfileBinding, and a fresh store instance reads the intent
        // back unchanged.
        val intent = VpnResumeIntent(ResumeSource.IMPORTED, resumeProfileBinding("{}"), true, ResumeStop.NONE, true)
        store.save(intent)
        assertEquals(intent, VpnResumeStore(context).load())
        // A binding the store does not accept loads as a user stop, not as the saved intent.
        store.save(intent.copy(binding = "device-token"))
        assertEquals(VpnResumeIntent(stop = ResumeStop.USER), store.load())
        // A 2,049-byte non-JSON file also reads as a user stop.
        File(context.noBackupFilesDir, "gram-vpn-resume.json").writeText("x".repeat(2_049))
        assertEquals(VpnResumeIntent(stop = ResumeStop.USER), store.load())
    }
}
