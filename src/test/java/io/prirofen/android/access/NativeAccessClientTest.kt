package io.prirofen.android.access

import android.content.Context
import android.net.Uri
import io.prirofen.android.vpn.ManagedConnectionRegistry
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The enrolment job through the client, with the control API and the VPN runtime answered in place. */
@RunWith(RobolectricTestRunner::class)
class NativeAccessClientTest {
    private class Vpn : NativeAccessVpn {
        override var state = VpnState()
        var registry: ManagedConnectionRegistry? = null
        override fun selectTransport(value: VpnTransport) = Unit
        override fun configureManagedConnection(value: ManagedConnectionRegistry?) { registry = value }
        override suspend fun managedProfile(context: Context, name: String, json: String, transport: VpnTransport) =
            Result.success(Unit).also { state = state.copy(profileName = name, selectedTransport = transport) }
        override suspend fun importProfile(context: Context, uri: Uri) = Result.success(Unit)
        override fun connect(context: Context) = Unit
        override fun disconnect(context: Context) = Unit
        override fun forgetProfile(context: Context) = Unit
    }

    private val later = Instant.now().plusSeconds(86_400).toString()
    private val control = object : NativeControlTransport {
        override suspend fun request(path: String, body: JSONObject?, token: String?): NativeControlResponse {
            val data = when ("$path $token") {
                "/enroll null" -> JSONObject().put("device_id", "d1").put("device_token", "t1")
                "/device/config t1" -> JSONObject().put("expires_at", later).put("status", "ready").put(
                    "servers",
                    JSONArray().put(JSONObject().put("id", "a").put("name", "Amsterdam").put("country", "NL")
                        .put("protocols", JSONArray(listOf("vless"))).put("profile", JSONObject())),
                )
                else -> return NativeControlResponse(401, JSONObject().put("error", JSONObject().put("code", "unauthorized")))
            }
            return NativeControlResponse(200, JSONObject().put("data", data))
        }
    }

    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun invitationEnrolsTheDeviceAndOffersItsReadyServer() {
        val context = RuntimeEnvironment.getApplication()
        val vpn = Vpn()
        val client = NativeAccessClient({ control }, vpn, periodicSync = false, dispatcher = Dispatchers.IO)
        client.initialize(context)
        client.enroll("https://access-portal.example/connect/#invite=" + "A".repeat(43))
        await { client.state.value.selectedServer == "a" && !client.state.value.busy }

        val state = client.state.value
        assertTrue(state.invitedAccess && state.managedDevice && canConnectVpn(state, vpn.state))
        assertEquals(listOf("a"), vpn.registry!!.profiles.map { it.id })
        assertEquals("t1", SecureAccessStore(context).load().getString("device_token"))

        // Without an account a purchase only asks for sign-in.
        client.purchase(context, "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9")
        await { client.state.value.purchaseLoginRequired && !client.state.value.busy }
    }
}
