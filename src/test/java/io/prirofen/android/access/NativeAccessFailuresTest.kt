/*
 * Drives NativeAccess against the servers that standins configures and checks how the client
 * reacts when they refuse it. The cases are a revoked or expired device, an inactive subscription,
 * a refresh token already spent, a login that runs out of time, and a purchase started while
 * signed out. Jobs finish after their calls return, so each check first waits on a condition with
 * await. AccessState, VpnRuntime state and the stored data are then inspected together.
 */
package io.prirofen.android.access

import android.os.Looper
import io.prirofen.android.vpn.VpnRuntime
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The client's answers to the stand-in's error answers that the jobs rest on. */
class NativeAccessFailuresTest : StandInAccessTest() {
    /**
     * Creates an active account with one server and signs in through the login return. It then
     * waits until a server is selected and no job is busy, so each test starts from an activated
     * device. Returns the account id for later standins calls.
     */
    private fun activatedAccount(): String {
        val account = standins.addAccount("Анна", "active", later, 3)
        standins.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless,hysteria2", 10801)
        signIn(account) { NativeAccess.login(app) }
        await { access.selectedServer != null && !access.busy }
        return account
    }

    /** The app comes back to the screen a while later, and the client checks in with the control API. */
    private fun sync() {
        // Advancing the main looper by five seconds runs delayed main-thread work before
        // onForeground starts the check. Waiting until the lock is free means that check has
        // finished before anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        NativeAccess.onForeground()
        await { !NativeAccess.lock.isLocked }
    }

    @Test
    fun revokedDeviceAsksForRenewalAndTheRefusedRenewalWipesTheDevice() {
        val account = activatedAccount()
        // The account has exactly one device, so single() picks this device; revoking it on the
        // server side is seen only at the next sync.
        standins.revokeDevice(standins.devices(account).single())
        sync()
        // The refused renewal clears the managed device, the sign-in and the renewal flag
        // together, and also drops the VPN profile.
        await { !access.managedDevice }
        assertFalse(access.signedIn || access.renewalRequired)
        assertTrue(access.message!!.startsWith("Доступ этого устройства отозван"))
        assertNull(VpnRuntime.state.value.profileName)
    }

    @Test
    fun expiredDeviceAccessWaitsForRenewalThatTheBrowserConfirms() {
        // Only the third lifetime value differs here, set to 2. The sleep of 2,100 ms after
        // activation lets it run out before the sync.
        standins.setLifetimes(900, 86_400, 2, 600)
        val account = activatedAccount()
        Thread.sleep(2_100)
        sync()
        // The account stays known but is held for renewal: signedIn is false and the server list
        // is emptied.
        assertTrue(access.renewalRequired && access.renewalAccount && !access.signedIn)
        assertTrue(access.servers.isEmpty())

        // With the long lifetime back, the browser-confirmed renewal succeeds. The device count
        // stays at one, so renewal reuses this device rather than adding another.
        standins.setLifetimes(900, 86_400, 86_400, 600)
        signIn(account) { NativeAccess.login(app) }
        await { !access.renewalRequired && access.selectedServer == "de-1" && !access.busy }
        assertEquals(1, standins.devices(account).size)
    }

    @Test
    fun inactiveSubscriptionBlocksTheDeviceUntilItIsActiveAgain() {
        val account = activatedAccount()
        // A null expiry with inactive status blocks the subscription on the next sync. The sync
        // also empties the servers and drops the profile, so canConnectVpn turns false.
        standins.setSubscription(account, "inactive", null, null)
        sync()
        assertTrue(access.subscriptionBlocked)
        assertTrue(access.servers.isEmpty())
        assertNull(VpnRuntime.state.value.profileName)
        assertFalse(canConnectVpn(access, VpnRuntime.state.value))

        // A future expiry with active status lifts the block on the next sync, and the client
        // selects de-1 again without a call from the test.
        standins.setSubscription(account, "active", later, null)
        sync()
        assertFalse(access.subscriptionBlocked)
        await { access.selectedServer == "de-1" }
    }

    @Test
    fun reusedRefreshTokenWipesTheSession() {
        signIn(standins.addAccount("Анна", "active", later, 3))
        // Someone else spends this device's refresh token first.
        val stolen = JSONObject().put("refresh_token", NativeAccess.data.getString("refresh_token"))
            .put("request_id", UUID.randomUUID().toString())
        // Spending the token directly through NativeControlApi with a fresh request id succeeds.
        // The device's own refresh in the next sync then presents an already used token, and the
        // client drops the whole session, including the stored refresh token.
        assertEquals(200, runBlocking { NativeControlApi(app).request("/session/refresh", stolen, null).status })
        sync()
        assertFalse(access.signedIn)
        assertEquals("Вход на этом устройстве завершён. Войдите снова.", access.message)
        assertFalse(NativeAccess.store.load().has("refresh_token"))
    }

    @Test
    fun expiredLoginEndsTheLogin() {
        // The last lifetime value is 1. The test waits 1,100 ms and then advances the main looper
        // three seconds, so the client notices the login ran out.
        standins.setLifetimes(900, 86_400, 86_400, 1)
        NativeAccess.login(app)
        browserPage()
        await { access.waitingForLogin }
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await { !access.waitingForLogin }
        assertEquals("Время входа истекло. Начните снова.", access.message)
        // The pending login_request entry is removed from the client's data once the login has run
        // out.
        assertFalse(NativeAccess.data.has("login_request"))
    }

    @Test
    fun purchaseWithoutAccountAsksForSignInThatKeepsThePlan() {
        val plan = standins.addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
        // Without an account the purchase asks for sign-in instead of opening any activity.
        NativeAccess.purchase(app, plan)
        await { access.purchaseLoginRequired && !access.busy }
        assertNull(shadowOf(app).nextStartedActivity)

        // Signing in through loginForPurchase keeps the chosen plan pending, enrols no device and
        // leaves payment to be continued on the plans page.
        signIn(standins.addAccount("Анна", "inactive", null, 3)) { NativeAccess.loginForPurchase(app) }
        await { access.message == "Вход подтверждён. Нажмите «Продолжить оплату» на странице тарифов." }
        assertEquals(plan, access.pendingPurchasePlan)
        assertFalse(access.purchaseLoginRequired || access.managedDevice)
    }
}
