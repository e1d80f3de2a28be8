/*
 * Drives MainActivity end to end, one test per job it joins: the gate at a cold start, sign-in and
 * purchase return links, invitations from a link, the clipboard or a QR code, a picked profile
 * document, the television screen, theme persistence, diagnostics sharing and logout. Each test
 * launches through ActivityTest, uses standins to create accounts, plans and invitations and to
 * approve sign-ins, then asserts on tagged nodes, shown texts or intents that Robolectric
 * recorded. A link handed to the activity must be gone from its intent once handled, which several
 * tests check through a null intent data.
 */
package io.prirofen.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.stubs.host.HostScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One test per job that MainActivity joins, each through the activity as the user and Android drive it. */
class MainActivityTest : ActivityTest() {
    /**
     * Each call adds another account; the returned value is what signInThroughGate and
     * approveLogin take.
     */
    private fun anna() = standins.addAccount("Анна", "active", later, 3)

    /** Signed in as Анна, with an invitation to Борис's access at hand. */
    private fun signedInWithInvitation(): Pair<String, String> {
        // Борис is added before launch, so the invitation comes from an account other than the
        // signed-in one; the pair holds his account and the invitation link.
        val boris = standins.addAccount("Борис", "active", later, 3)
        launch()
        signInThroughGate(anna())
        return boris to standins.createInvitation(boris)
    }

    /**
     * Assumes the main screen with its bottom navigation is already shown, so it runs only after a
     * sign-in.
     */
    private fun openAddAccess() {
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-access")
        HostScreen.tap("settings-add-access")
    }

    /**
     * Waits until access reports invited access and is idle, then requires exactly one device on
     * the inviter's account, so this device enrolled once.
     */
    private fun enrolledWith(inviter: String) {
        HostScreen.settle { access.invitedAccess && !access.busy }
        assertEquals(1, standins.devices(inviter).size)
    }

    @Test
    fun startWithoutAccountShowsTheGate() {
        launch()
        assertTrue(shows("auth-page"))
        assertFalse(shows("bottom-navigation"))
    }

    @Test
    fun loginReturnLinkToTheRunningActivityEndsTheGatesSignIn() {
        launch()
        signInThroughGate(anna())
        assertEquals("Анна", access.accountName)
        assertFalse(shows("auth-page"))
        // The handled return link is consumed: the activity's intent no longer carries it.
        assertNull(activity.intent.data)
    }

    @Test
    fun purchaseReturnLinkIsConsumedAndBringsBackTheMainScreen() {
        val plan = standins.addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
        launch()
        signInThroughGate(standins.addAccount("Анна", "inactive", null, 3))
        // The checkout that the tariffs page opens in the browser.
        NativeAccess.purchase(activity, plan)
        // The page that the purchase opened is taken but its content is not checked.
        browserPage()
        HostScreen.settle { access.pendingPurchasePlan == plan && !access.busy }
        // Leaving the main screen first lets the later main-page check show that the return link
        // brought it back.
        HostScreen.tap("nav-settings")

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirofen://open?purchase=return")))
        // Ends only once the pending plan is dropped, the NativeAccess lock is free and access is
        // idle, so the checks below see the final state.
        HostScreen.settle { access.pendingPurchasePlan == null && !NativeAccess.lock.isLocked && !access.busy }
        assertTrue(shows("main-page"))
        assertEquals("inactive", access.subscriptionStatus)
        assertNull(activity.intent.data)
    }

    @Test
    fun invitationLinkWaitsForTheAccountThenIsEnrolledAndCleared() {
        val boris = standins.addAccount("Борис", "active", later, 3)
        val link = Uri.parse(standins.createInvitation(boris))
        // The link arrives while signed out: the gate is shown, the link stays as the intent's
        // data and no device is enrolled yet.
        launch(Intent(Intent.ACTION_VIEW, link))
        assertTrue(shows("auth-page"))
        assertEquals(link, activity.intent.data)
        assertEquals(emptyList<String>(), standins.devices(boris))

        // The user approves in the browser and comes back to the app from the recents, not by the return link,
        // so the link stays the activity's intent until the app's poller has ended the sign-in.
        HostScreen.tap("auth-provider-google")
        standins.approveLogin(browserPage().substringAfter("#connect/"), anna())
        enrolledWith(boris)
        assertNull(activity.intent.data)
    }

    @Test
    fun invitationPastedFromTheClipboardIsEnrolled() {
        val (boris, link) = signedInWithInvitation()
        // The link is put in the clipboard as plain text before the screen that pastes it is
        // opened.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", link))
        openAddAccess()
        HostScreen.tap("add-access-paste")
        enrolledWith(boris)
    }

    @Test
    fun invitationScannedFromAQrCodeIsEnrolled() {
        val (boris, link) = signedInWithInvitation()
        openAddAccess()
        HostScreen.tap("add-access-scan")
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // The scanner's result is fed back with the link under its result extra, as the capture
        // screen would return it.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, link))
        enrolledWith(boris)
    }

    @Test
    fun pickedProfileDocumentIsImported() {
        launch()
        signInThroughGate(anna())
        val profile = File(app.cacheDir, "home.tl").apply {
            // A one-outbound hysteria2 profile in the Xray form, with a tag, an address and a port
            // in 1..65535, so XrayProfiles.validate accepts it.
            writeText("""{"outbounds":[{"tag":"h","protocol":"hysteria2","settings":{"servers":[{"address":"203.0.113.5","port":8443,"password":"p"}]}}]}""")
        }
        openAddAccess()
        HostScreen.tap("add-access-import")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(profile)))
        HostScreen.settle { "Доступ добавлен" in HostScreen.texts() }
        // The imported profile takes the document's file name as its name.
        assertEquals("home.tl", VpnRuntime.state.value.profileName)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun televisionShowsTheTvScreen() {
        // A television declares leanback as well.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        launch()
        HostScreen.tap("tv-auth-provider-google")
        HostScreen.settle { access.loginQrUrl != null }
        // On a television the sign-in request id comes from the QR code's URL, after "#connect/",
        // not from a browser page.
        standins.approveLogin(access.loginQrUrl!!.substringAfter("#connect/"), anna())
        HostScreen.settle { shows("tv-screen") }
        assertFalse(shows("bottom-navigation"))
    }

    @Test
    fun themeChoiceIsKeptAcrossARestart() {
        launch()
        signInThroughGate(anna())
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-appearance")
        HostScreen.tap("settings-theme-light")
        // Destroying this controller and launching again builds a new activity, so the theme shown
        // next must come from storage.
        controller.pause().stop().destroy()

        // No second sign-in: the session outlives the restart.
        launch()
        HostScreen.tap("nav-settings")
        assertTrue("Светлое" in HostScreen.texts())
    }

    @Test
    fun diagnosticsReportIsCreatedAndSharedThroughAChooser() {
        launch()
        signInThroughGate(anna())
        HostScreen.tap("nav-settings")
        HostScreen.tap("open-diagnostics")
        HostScreen.tap("diagnostics-create")
        // The preview is read before sharing so the shared text can be compared with it exactly.
        val report = text("diagnostics-preview")
        HostScreen.tap("diagnostics-share")

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, which is unwrapped here
        // and checked.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(report, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun logoutReturnsToTheGate() {
        launch()
        signInThroughGate(anna())
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-account")
        HostScreen.tap("settings-account-logout")
        // Logout takes effect only after this confirmation tap; the gate shows after it.
        HostScreen.tap("settings-logout-confirm")
        HostScreen.settle { shows("auth-page") }
        assertFalse(access.signedIn)
    }
}
