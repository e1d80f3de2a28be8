/*
 * Runs each job NativeAccess offers: sign-in, invitation, activation, server, transport and mode
 * choice, the plan catalogue, purchase, TV checkout and logout. Each result is checked in
 * AccessState, VpnRuntime state, NativePlans state and the device list that standins reports. A
 * job's effects arrive after its call returns, so each check waits with await, usually until busy
 * is false. servers() and plans() seed the records the tests share.
 */
package io.prirofen.android.access

import android.content.pm.PackageManager
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnTransport
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test per job that NativeAccess offers the screens, each through the stand-in servers. */
class NativeAccessJobsTest : StandInAccessTest() {
    /**
     * The first server offers vless and hysteria2 and the second vless and xhttp. After sign-in
     * de-1 is selected, and the transport test needs xhttp on nl-1.
     */
    private fun servers() {
        standins.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless,hysteria2", 10801)
        standins.addServer("nl-1", "Amsterdam", "NL", "Amsterdam", "vless,xhttp", 10802)
    }

    /**
     * Seeds a manual base plan and an auto non-base plan, returning the base plan's id for the
     * purchase tests.
     */
    private fun plans(): String {
        val base = standins.addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
        standins.addPlan("half-year", "Полгода", 149_900, 180, 3, 6, 15, "auto", false)
        return base
    }

    @Test
    fun signInWithReturnLinkOpensTheAccountAndActivatesTheDevice() {
        val account = standins.addAccount("Анна", "active", later, 3)
        servers()
        // The account name and status are already set when signIn returns, while activation is
        // awaited separately.
        signIn(account) { NativeAccess.login(app) }
        assertEquals("Анна", access.accountName)
        assertEquals("active", access.subscriptionStatus)
        await { access.managedDevice && access.selectedServer != null && !access.busy }
        assertEquals(1, standins.devices(account).size)
    }

    @Test
    fun invitationEnrolsTheDeviceAndOffersItsReadyServers() {
        val account = standins.addAccount("Анна", "active", later, 3)
        servers()
        // An invitation enrols the device without signing in. invitedAccess and managedDevice hold
        // while signedIn stays false, the servers arrive in the order they were added, and the VPN
        // can connect.
        NativeAccess.enroll(standins.createInvitation(account))
        await { access.selectedServer != null && !access.busy }
        assertTrue(access.invitedAccess && access.managedDevice && !access.signedIn)
        assertEquals(listOf("de-1", "nl-1"), access.servers.map { it.id })
        assertTrue(canConnectVpn(access, VpnRuntime.state.value))
        assertEquals(1, standins.devices(account).size)
    }

    @Test
    fun activationAddsThisDeviceToTheAccount() {
        val account = standins.addAccount("Анна", "active", later, 3)
        servers()
        // A plain signIn leaves the device unmanaged. activate is launched on MainScope, and the
        // test then waits for its result.
        signIn(account)
        assertFalse(access.managedDevice)
        MainScope().launch { NativeAccess.activate() }
        await { access.managedDevice && access.selectedServer != null && !access.busy }
        // Activation by a signed-in account does not count as invited access.
        assertFalse(access.invitedAccess)
        assertEquals(1, standins.devices(account).size)
    }

    @Test
    fun serverTransportAndModeChoicesReachTheVpn() {
        val account = standins.addAccount("Анна", "active", later, 3)
        servers()
        signIn(account) { NativeAccess.login(app) }
        await { access.selectedServer == "de-1" && !access.busy }

        // Picking a server switches the VPN to manual mode with that server's name as profile and
        // vless as transport.
        NativeAccess.selectServer("nl-1")
        await { access.selectedServer == "nl-1" && !access.busy }
        assertEquals(VpnConnectionMode.MANUAL, VpnRuntime.state.value.connectionMode)
        assertEquals("Amsterdam", VpnRuntime.state.value.profileName)
        assertEquals(VpnTransport.VLESS, VpnRuntime.state.value.selectedTransport)

        // Each change runs as its own job and is awaited until busy clears before the next change
        // is made.
        NativeAccess.selectTransport(VpnTransport.XHTTP)
        await { VpnRuntime.state.value.selectedTransport == VpnTransport.XHTTP && !access.busy }

        NativeAccess.selectConnectionMode(VpnConnectionMode.AUTO)
        await { VpnRuntime.state.value.connectionMode == VpnConnectionMode.AUTO && !access.busy }
    }

    @Test
    fun planCatalogueLoadsOnceAndRefreshesOnDemand() {
        val base = standins.addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
        // refresh loads even when nothing was loaded yet; at this point the catalogue holds only
        // the base plan.
        NativePlans.refresh()
        await { NativePlans.state.value.let { !it.loading && it.catalog != null } }
        assertEquals(listOf(base), NativePlans.state.value.catalog!!.plans.map { it.terms.id })

        val halfYear = standins.addPlan("half-year", "Полгода", 149_900, 180, 3, 6, 15, "auto", false)
        // ensureLoaded keeps the catalogue already loaded, so the plan added after the first load
        // stays unseen until refresh. refresh then returns both plans, base first.
        NativePlans.ensureLoaded()
        await { !NativePlans.state.value.loading }
        assertEquals(listOf(base), NativePlans.state.value.catalog!!.plans.map { it.terms.id })
        NativePlans.refresh()
        await { NativePlans.state.value.let { !it.loading && it.catalog!!.plans.size == 2 } }
        assertEquals(listOf(base, halfYear), NativePlans.state.value.catalog!!.plans.map { it.terms.id })
    }

    @Test
    fun purchaseOpensTheCheckoutAndTheReturnKeepsTheUnpaidSubscription() {
        val plan = plans()
        val account = standins.addAccount("Анна", "inactive", null, 3)
        signIn(account)
        // The checkout link opened in the browser carries a pc1. token, and the plan stays pending
        // while the user pays.
        NativeAccess.purchase(app, plan)
        assertTrue(browserPage().startsWith("https://service.example/account/#purchase/pc1."))
        await { !access.busy }
        assertEquals(plan, access.pendingPurchasePlan)

        // Returning without payment clears the pending plan and keeps the subscription inactive
        // with no active plan. The lock check waits for the refresh after the return.
        NativeAccess.returnFromPurchase()
        await { access.pendingPurchasePlan == null && !NativeAccess.lock.isLocked }
        assertEquals("inactive", access.subscriptionStatus)
        assertNull(access.activePlan)
    }

    @Test
    fun televisionCheckoutIsShownRefreshedAndDismissed() {
        val plan = plans()
        val account = standins.addAccount("Анна", "inactive", null, 3)
        signIn(account)
        // With the leanback feature declared, the checkout link is kept in tvCheckout for the
        // screen to show, and no activity is started.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        NativeAccess.purchase(app, plan)
        await { access.tvCheckout != null && !access.busy }
        assertTrue(access.tvCheckout!!.url.startsWith("https://service.example/account/#purchase/pc1."))
        assertNull(shadowOf(app).nextStartedActivity)

        // tvCheckoutRefreshing is already true when the call returns and clears once a new
        // checkout is in place.
        NativeAccess.refreshTvCheckout()
        assertTrue(access.tvCheckoutRefreshing)
        await { !access.tvCheckoutRefreshing }
        assertNotNull(access.tvCheckout)

        // Dismissal clears tvCheckout at once, with no await.
        NativeAccess.dismissTvCheckout()
        assertNull(access.tvCheckout)
    }

    @Test
    fun logoutWipesTheSessionAndEndsItOnTheServer() {
        val account = standins.addAccount("Анна", "active", later, 3)
        signIn(account)
        // The access token is read before logout wipes the data, so it can be tried against the
        // server afterwards.
        val token = NativeAccess.data.getString("access_token")
        NativeAccess.logout()
        assertFalse(access.signedIn)
        assertFalse(NativeAccess.store.load().has("refresh_token"))
        val control = NativeControlApi(app)
        // The server-side end of the session is awaited: the old token is sent to /me until it
        // gets 401.
        await { runBlocking { control.request("/me", null, token).status == 401 } }
    }
}
