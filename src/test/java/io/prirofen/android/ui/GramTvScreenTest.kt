/*
 * Drives the television UI through MainActivity with the television and leanback configuration
 * set, tapping controls by tag or by visible text. signedIn signs in by approving the QR request
 * in standins, and each test then settles until VpnRuntime or the access state reaches the
 * expected value. The renewal test skips MainActivity: it sets GramTvScreen on a bare activity
 * with a hand-made state and counts one callback.
 */
package io.prirofen.android.ui

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.prirofen.android.ActivityTest
import io.prirofen.android.access.AccessState
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnState
import io.prirofen.stubs.host.HostScreen
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The television's pages and dialogs that the jobs open, reached through MainActivity with the remote's OK on
 * each control, shown with the stand-ins' account, servers and plans, and one action on each checked.
 */
@Config(qualifiers = "w960dp-h540dp-land-television")
class GramTvScreenTest : ActivityTest() {
    /**
     * Port 0 picks a free port for each server.
     */
    private val frankfurt = ServerSocket(0, 50, InetAddress.getByName("control.example"))
    private val amsterdam = ServerSocket(0, 50, InetAddress.getByName("control.example"))

    @Before
    fun television() {
        // A television declares leanback as well.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    @After
    fun closeServers() {
        frankfurt.close()
        amsterdam.close()
    }

    /** Signed in through the sign-in code that a phone scans and approves. */
    private fun signedIn(status: String = "active") {
        // Only an active account gets an expiry; any other status is created with null.
        val account = standins.addAccount("Анна", status, later.takeIf { status == "active" }, 3)
        launch()
        HostScreen.tap("tv-auth-provider-google")
        // The provider tap starts a login whose QR link carries the request id after "#connect/".
        // Approving that id in standins plays the phone's part.
        HostScreen.settle { access.loginQrUrl != null }
        standins.approveLogin(access.loginQrUrl!!.substringAfter("#connect/"), account)
        HostScreen.settle { shows("tv-screen") && !access.busy }
    }

    @Test
    fun serverPickedOnTheServersPageIsShownAtHome() {
        standins.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless,hysteria2", frankfurt.localPort)
        standins.addServer("nl-1", "Amsterdam", "NL", "Amsterdam", "vless,hysteria2", amsterdam.localPort)
        signedIn()
        // Home's action activates this television.
        HostScreen.tap("tv-primary-action")
        HostScreen.settle { VpnRuntime.state.value.profileName != null && !access.busy }
        HostScreen.tap("tv-home-servers")
        HostScreen.tap("tv-server-nl-1")
        HostScreen.settle { access.selectedServer == "nl-1" && !access.busy }
        assertTrue("Amsterdam" in textsIn("tv-home-servers"))
    }

    @Test
    fun planChosenInThePlansDialogHandsItsCheckoutToThePhoneUntilClosed() {
        val year = standins.plansOnSale()
        // An inactive account, so the plans dialog has something to sell.
        signedIn("inactive")
        HostScreen.tap("tv-nav-account")
        HostScreen.tap("Подписка и оплата")
        // The plan row is found by its merged text: the name, then the price from
        // tvPlanPrice(269_900) on a second line.
        HostScreen.tap("Год\n${tvPlanPrice(269_900)}")
        HostScreen.tap("Продолжить на телефоне")
        // Handing off to the phone stores the checkout in the access state and records the year
        // plan as pending.
        HostScreen.settle { access.tvCheckout != null && !access.busy }
        assertEquals(year, access.pendingPurchasePlan)
        assertTrue(access.tvCheckout!!.url.startsWith("https://service.example/account/#purchase/"))
        assertTrue(shows("tv-checkout-qr"))

        HostScreen.tap("tv-checkout-close")
        // Closing clears the checkout from the state and removes both the dialog and its hand-off
        // button from the screen.
        assertEquals(null, access.tvCheckout)
        assertFalse(shows("tv-checkout-dialog") || "Продолжить на телефоне" in HostScreen.texts())
    }

    @Test
    fun settingsPageSwitchesToManualMode() {
        signedIn()
        assertEquals(VpnConnectionMode.AUTO, VpnRuntime.state.value.connectionMode)
        HostScreen.tap("tv-nav-settings")
        HostScreen.tap("Вручную")
        HostScreen.settle { VpnRuntime.state.value.connectionMode == VpnConnectionMode.MANUAL && !access.busy }
    }

    @Test
    fun renewalCodeShownOverTheScreenCancelsTheConfirmation() {
        // A renewal that waits for the phone, which the activity reaches only once the account's session ran out.
        val renewal = AccessState(
            signedIn = true,
            renewalRequired = true,
            renewalAccount = true,
            waitingForLogin = true,
            loginQrUrl = "https://portal.example/#connect/lr1",
        )
        var cancelled = 0
        // The animator duration scale is set to zero before the content is set.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A bare activity shows GramTvScreen with the given renewal state, so no sign-in or
        // expired session is needed.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            GramTheme(true) {
                // Only the sixth argument, the cancel callback, counts its calls; every other
                // callback is a no-op.
                GramTvScreen(VpnState(), renewal, true, {}, {}, { cancelled++ }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
        HostScreen.tap("Отменить")
        // One tap on the cancel text must call the callback exactly once.
        assertEquals(1, cancelled)
    }
}
