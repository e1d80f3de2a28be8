package io.prirofen.android.vpn

import android.app.Notification
import android.app.NotificationManager
import io.prirofen.android.access.NativeAccess
import io.prirofen.stubs.host.HostDevice
import io.prirofen.stubs.host.HostTun
import io.prirofen.stubs.servers.StandInServers
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The VPN jobs through the service, with the control and core stand-ins and HostTun for the TUN device. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = StandInServers.shared()
    /** A server that answers, on the stand-ins' address, which the servers' profiles point at. */
    private val server = ServerSocket(0, 50, InetAddress.getByName("control.example"))

    @Before
    fun online() {
        servers.reset()
        HostDevice.online()
        // The user has allowed the app's VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stop() {
        VpnRuntime.disconnect(context)
        HostDevice.await { VpnRuntime.state.value.status != VpnStatus.DISCONNECTING }
        HostDevice.stopAll()
        HostDevice.await { VpnRuntime.activeService == null }
        server.close()
    }

    /** Enrols the device by invitation to an account with these servers (id to port) and waits for their profiles. */
    private fun enrol(vararg ports: Pair<String, Int>) {
        val account = servers.addAccount("Test", "active", Instant.now().plus(30, ChronoUnit.DAYS).toString(), 3)
        ports.forEach { (id, port) -> servers.addServer(id, "Server $id", "DE", "Berlin", "vless", port) }
        NativeAccess.initialize(context)
        NativeAccess.enroll(servers.createInvitation(account))
        HostDevice.await { !NativeAccess.state.value.busy && VpnRuntime.connectionPlan().map { it.serverId }.toSet() == ports.map { it.first }.toSet() }
    }

    private fun connect(status: VpnStatus = VpnStatus.CONNECTED) {
        NativeAccess.connect(context)
        try { HostDevice.await { VpnRuntime.state.value.status == status } } catch (e: AssertionError) {
            println("DEBUG vpn=" + VpnRuntime.state.value + "\nDEBUG access=" + NativeAccess.state.value + "\nDEBUG events=" + io.prirofen.android.diagnostics.DiagnosticEvents.snapshot() + "\nDEBUG failure=" + VpnRuntime.startupFailure + " tun=" + HostTun.established())
            throw e
        }
    }

    private fun notificationText(): String? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun connectsThroughTheServiceWithTheManagedProfile() {
        enrol("a" to server.localPort)
        connect()
        val state = VpnRuntime.state.value
        assertEquals("a" to VpnTransport.VLESS, state.activeServerId to state.activeTransport)
        assertEquals("VPN подключён", state.connectionStatusText())
        HostDevice.await { notificationText() == "VPN подключён" }
        val tun = HostTun.established()!!
        assertEquals(listOf("172.19.0.1/30", "0.0.0.0/0", "172.19.0.2"), listOf(tun.addresses[0], tun.routes[0], tun.dnsServers[0]))
    }

    @Test
    fun automaticModeMeasuresTheServersAndTakesTheReachableOne() {
        val closed = ServerSocket(0, 50, server.inetAddress).use { it.localPort }
        enrol("b" to closed, "c" to server.localPort)
        connect()
        val state = VpnRuntime.state.value
        assertEquals("c" to 1, state.activeServerId to state.autoTestedRoutes)
    }
}
