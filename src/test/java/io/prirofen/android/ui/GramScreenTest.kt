/*
 * Drives the phone UI through MainActivity by tapping tagged nodes with HostScreen and settling
 * until VpnRuntime, AppRouting or the access state reaches the expected value. The helpers build
 * on one another: signed in, then activated with two servers from standins, then connected. The
 * two local server sockets give those servers real ports. Teardown clears the core refusal and
 * disconnects, waits for the disconnect to finish, then stops host work and closes the sockets.
 */
package io.prirofen.android.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import go.gramxray.stub.Core
import io.prirofen.android.ActivityTest
import io.prirofen.android.access.NativePlans
import io.prirofen.android.vpn.AppRouting
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.stubs.host.HostDevice
import io.prirofen.stubs.host.HostScreen
import io.prirofen.stubs.servers.StandInServersMBean
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The phone screens that the jobs open, each reached through MainActivity by the user's taps, shown with the
 * stand-ins' account, servers and plans, and one action on it checked.
 */
class GramScreenTest : ActivityTest() {
    /**
     * Port 0 lets the system pick a free port, and localPort hands that port to addServer. The
     * second argument is the accept backlog.
     */
    private val frankfurt = ServerSocket(0, 50, InetAddress.getByName("control.example"))
    private val amsterdam = ServerSocket(0, 50, InetAddress.getByName("control.example"))

    @After
    fun disconnect() {
        // Cleared first, so a refusal set by one test cannot reach the disconnect or a later test.
        Core.refusal = null
        VpnRuntime.disconnect(app)
        // Waiting out DISCONNECTING keeps stopAll from running while the disconnect is still under
        // way.
        HostDevice.await { VpnRuntime.state.value.status != VpnStatus.DISCONNECTING }
        HostDevice.stopAll()
        frankfurt.close()
        amsterdam.close()
    }

    private fun signedIn() {
        launch()
        signInThroughGate(standins.addAccount("Анна", "active", later, 3))
    }

    /** Signed in, the device activated from the main page's action, with the servers Frankfurt and Amsterdam. */
    private fun activated() {
        // Frankfurt lists three transports and Amsterdam two, so the activated profile can offer a
        // transport other than the selected one.
        standins.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless,xhttp,hysteria2", frankfurt.localPort)
        standins.addServer("nl-1", "Amsterdam", "NL", "Amsterdam", "vless,hysteria2", amsterdam.localPort)
        signedIn()
        HostScreen.tap("main-primary-action")
        // Activation counts as done once VpnRuntime holds a profile and the access client is idle.
        HostScreen.settle { VpnRuntime.state.value.profileName != null && !access.busy }
    }

    /** The main page's action once activated, the system's VPN consent and the notification permission given. */
    private fun connect() {
        // A null prepare result makes Robolectric's VpnService.prepare report consent as already
        // given, so no consent screen stops the tap.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        HostScreen.tap("main-primary-action")
    }

    private fun connected() {
        activated()
        connect()
        HostScreen.settle { VpnRuntime.state.value.status == VpnStatus.CONNECTED }
    }

    @Test
    fun mainPageActivatesTheDeviceAndConnects() {
        connected()
        assertTrue(shows("connection-duration"))
    }

    @Test
    fun failedConnectionIsExplainedAndItsDialogLeadsToDiagnostics() {
        activated()
        // With a refusal set in the core, the connection attempt fails, and the main page should
        // then offer its diagnostics link.
        Core.refusal = "unsupported"
        connect()
        HostScreen.settle { shows("main-error-diagnostics") }
        HostScreen.tap("main-error-diagnostics")
        // Opening diagnostics from the error dialog also clears the error message from the VPN
        // state.
        assertTrue(shows("diagnostics-page") && VpnRuntime.state.value.errorMessage == null)
    }

    @Test
    fun serverPickedOnTheServersPageIsShownOnTheMainPage() {
        activated()
        HostScreen.tap("main-metric-server")
        HostScreen.tap("server-row-nl-1")
        // Picking a server while disconnected saves the choice and returns straight to the main
        // page.
        HostScreen.settle { access.selectedServer == "nl-1" && !access.busy }
        assertTrue(shows("main-page"))
        assertTrue("Amsterdam" in textsIn("main-metric-server"))
    }

    @Test
    fun serverChangeWhileConnectedIsAppliedOnlyOnConfirmation() {
        connected()
        HostScreen.tap("main-metric-server")
        HostScreen.tap("server-row-nl-1")
        // While connected, tapping a row only stages the choice. The servers page stays open and
        // the active server is unchanged until confirmation.
        assertTrue(shows("servers-page") && VpnRuntime.state.value.activeServerId != "nl-1")
        HostScreen.tap("settings-server-confirm")
        // Confirming reconnects, so the test settles until the connection is up again on the new
        // server.
        HostScreen.settle { VpnRuntime.state.value.status == VpnStatus.CONNECTED && VpnRuntime.state.value.activeServerId == "nl-1" }
        assertTrue(shows("main-page"))
    }

    @Test
    fun protectionPageOpensAndroidsVpnSettings() {
        signedIn()
        HostScreen.tap("nav-settings")
        HostScreen.tap("open-protection")
        HostScreen.tap("protection-open-android")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun appExcludedOnTheRoutingPageIsSaved() {
        val maps = "com.example.maps"
        installApp(maps, "Карты")
        signedIn()
        HostScreen.tap("nav-settings")
        // Waits for the first load to finish, so that before is a settled state and the refresh
        // started by opening the page can be told apart from it.
        HostScreen.settle { !AppRouting.state.value.loading }
        val before = AppRouting.state.value
        HostScreen.tap("open-app-routing")
        // The row is tapped once the refresh that opening the page starts has replaced the state and ended.
        HostScreen.settle { AppRouting.state.value.let { it !== before && !it.loading } && shows("app-routing-app-$maps") }
        HostScreen.tap("app-routing-app-$maps")
        HostScreen.tap("app-routing-save")
        // Saving stores the excluded set as exactly this one package.
        HostScreen.settle { AppRouting.state.value.savedExcluded == setOf(maps) }
    }

    @Test
    fun connectionSettingsSwitchToManualMode() {
        activated()
        // A fresh activation starts in AUTO, so switching to MANUAL is a visible change.
        assertEquals(VpnConnectionMode.AUTO, VpnRuntime.state.value.connectionMode)
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-connection")
        HostScreen.tap("settings-mode-manual")
        HostScreen.settle { VpnRuntime.state.value.connectionMode == VpnConnectionMode.MANUAL && !access.busy }
    }

    @Test
    fun protocolSettingsSelectTheTransport() {
        activated()
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-connection")
        HostScreen.tap("settings-protocol")
        // Takes the first transport, in enum order, that is offered and not already selected;
        // first throws if there is none, which fails the test. The row's tag uses the enum name in
        // lower case.
        val other = VpnTransport.entries.first { it in VpnRuntime.state.value.availableTransports && it != VpnRuntime.state.value.selectedTransport }
        HostScreen.tap("settings-protocol-${other.name.lowercase()}")
        HostScreen.settle { VpnRuntime.state.value.selectedTransport == other && !access.busy }
    }

    @Test
    fun tariffChosenOnTheListIsPaidThroughTheCheckoutLink() {
        val year = standins.plansOnSale()
        signedIn()
        HostScreen.tap("nav-tariffs")
        // The year plan's card appears only after the tariff list has loaded the catalogue.
        HostScreen.settle { shows("tariff-card-$year") }
        HostScreen.tap("tariff-card-$year")
        HostScreen.tap("tariffs-primary-action")
        assertEquals("Год", text("tariffs-plan-name"))
        HostScreen.tap("tariffs-checkout-action")
        assertTrue(HostScreen.browser().startsWith("https://service.example/account/#purchase/"))
        // The checkout leaves the year plan pending as the purchase once the access client is
        // idle.
        HostScreen.settle { access.pendingPurchasePlan == year && !access.busy }
    }

    @Test
    fun tariffInfoPagesOpenedFromTheAccountLeadBackToIt() {
        signedIn()
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-account")
        HostScreen.tap("settings-tariffs")
        for (info in listOf("subscription", "benefits", "payment")) {
            HostScreen.tap("tariffs-$info")
            assertTrue(shows("tariffs-$info-page"))
            // Each detail page hides the settings back button, so leaving it goes through the
            // detail's own back to the tariffs root.
            assertFalse(shows("settings-tariffs-back"))
            HostScreen.tap("tariffs-detail-back")
            assertTrue(shows("tariffs-root"))
        }
        HostScreen.tap("settings-tariffs-back")
        assertTrue(shows("settings-page"))
    }

    @Test
    fun invitationLinkTypedIntoTheLinkDialogIsEnrolled() {
        val boris = standins.addAccount("Борис", "active", later, 3)
        standins.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless", frankfurt.localPort)
        signedIn()
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-access")
        HostScreen.tap("settings-add-access")
        HostScreen.tap("add-access-link")
        // The dialog's confirmation is the one button that the empty field keeps disabled.
        val add = HostScreen.nodes().single { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled in it.config }.id
        val field = HostScreen.nodes().single { SemanticsActions.SetText in it.config }
        // Sets the field's text through its semantics action, as typing would.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(standins.createInvitation(boris)))
        // Settles so the button is recomposed as enabled before its click action is invoked.
        HostScreen.settle()
        HostScreen.nodes().single { it.id == add }.config[SemanticsActions.OnClick].action!!.invoke()
        HostScreen.settle { access.invitedAccess && !access.busy }
        // Enrolling through the invitation registers exactly one device on the inviting account.
        assertEquals(1, standins.devices(boris).size)
    }

    /** An app that the launcher lists, with the internet permission and a user id of its own. */
    private fun installApp(name: String, label: String) {
        val manager = shadowOf(app.packageManager)
        // The same uid is mapped to the package below, so lookups by uid resolve to this app.
        val info = ApplicationInfo().apply { packageName = name; uid = 10_123; nonLocalizedLabel = label }
        manager.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = info
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        manager.setPackagesForUid(10_123, name)
        // Answering MAIN with the launcher category makes the app appear in launcher queries, next
        // to its granted internet permission.
        manager.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main"; applicationInfo = info } },
        )
    }
}

/**
 * A month and a year plan on sale, and the app's catalogue, which reuses a load for minutes, fetched again, so that
 * it holds them; returns the year plan's id.
 */
internal fun StandInServersMBean.plansOnSale(): String {
    addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
    val year = addPlan("year", "Год", 269_900, 365, 5, 12, 25, "auto", false)
    // Forces a fresh load so that the catalogue includes the two plans just added.
    NativePlans.refresh()
    HostScreen.settle { NativePlans.state.value.catalog?.plans.orEmpty().any { it.terms.id == year } }
    return year
}

/** The texts on screen of the tagged node and all that it holds. */
internal fun textsIn(tag: String): List<String> {
    // Collects the node and all its descendants depth-first.
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    // Takes the first node with the tag; first throws if none is on screen.
    val tagged = HostScreen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    // Text holds a list of annotated strings, and nodes without Text contribute nothing.
    return all(tagged).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
}
