/*
 * These Robolectric tests run the app's VPN path from start to finish. Each one enrols the device
 * by invitation against the shared servers, connects the way the UI does, and then checks
 * VpnRuntime state, the foreground notification, the core's generation and the TUN interface that
 * HostTun established. @Before resets the servers, puts the host online and grants VPN consent.
 * @After disconnects, stops every service and logs out, so that no VpnRuntime, NativeAccess or
 * Core state carries into the next test.
 */
package io.prirofen.android.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import go.gramxray.stub.Core
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.diagnostics.DiagnosticEvents
import io.prirofen.android.diagnostics.DiagnosticReason
import io.prirofen.core.gramxray.Gramxray
import io.prirofen.stubs.host.HostDevice
import io.prirofen.stubs.host.HostTun
import io.prirofen.stubs.servers.StandInServers
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    /**
     * The servers are one shared instance, so the accounts and servers added by earlier tests stay
     * there until reset() in online().
     */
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

    /** Stops the service and signs the device out, so the next test finds the app as installed. */
    @After
    fun stop() {
        // refusal is a static field on Core. If a test left it set, every start in every later
        // test would fail with it.
        Core.refusal = null
        VpnRuntime.disconnect(context)
        // Waiting here lets the disconnect finish before stopAll runs. It also lets the next wait
        // see activeService clear.
        HostDevice.await { VpnRuntime.state.value.status != VpnStatus.DISCONNECTING }
        HostDevice.stopAll()
        HostDevice.await { VpnRuntime.activeService == null }
        NativeAccess.logout()
        server.close()
    }

    /**
     * Both conditions are required: the status alone can read DISCONNECTED while a service
     * instance is still attached.
     */
    private fun stopped() = VpnRuntime.state.value.status == VpnStatus.DISCONNECTED && VpnRuntime.activeService == null

    /** Enrols the device by invitation to an account with these servers (id to port) and waits for their profiles. */
    private fun enrol(vararg ports: Pair<String, Int>) {
        val account = servers.addAccount("Test", "active", Instant.now().plus(30, ChronoUnit.DAYS).toString(), 3)
        ports.forEach { (id, port) -> servers.addServer(id, "Server $id", "DE", "Berlin", "vless", port) }
        NativeAccess.initialize(context)
        NativeAccess.enroll(servers.createInvitation(account))
        // The wait compares sets of server ids, so order does not matter and duplicate ids
        // collapse. The wait only ends once the plan names exactly the enrolled servers and no
        // enrolment work is still busy.
        HostDevice.await { !NativeAccess.state.value.busy && VpnRuntime.connectionPlan().map { it.serverId }.toSet() == ports.map { it.first }.toSet() }
    }

    /** Connects as the app's button does and waits until this connection is [status]. */
    private fun connect(status: VpnStatus = VpnStatus.CONNECTED) {
        // Taking a snapshot of the intent version means a status left by an earlier connection,
        // such as CONNECTED or ERROR, cannot end the wait. Only a status reached after this
        // connect() counts.
        val before = VpnRuntime.connectionIntentVersion
        NativeAccess.connect(context)
        HostDevice.await { VpnRuntime.connectionIntentVersion > before && VpnRuntime.state.value.status == status }
    }

    /**
     * 101 is the id that connectsThroughTheServiceWithTheManagedProfile expects as the service's
     * lastForegroundNotificationId.
     */
    private fun notification(): Notification? = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101)

    private fun notificationText(): String? = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun lastReason() = DiagnosticEvents.snapshot().last().event.reason

    @Test
    fun connectsThroughTheServiceWithTheManagedProfile() {
        // The profile points at this test's open listening socket, so the connect check has a port
        // that accepts.
        enrol("a" to server.localPort)
        connect()
        val state = VpnRuntime.state.value
        assertEquals("a" to VpnTransport.VLESS, state.activeServerId to state.activeTransport)
        assertEquals("VPN подключён", state.connectionStatusText())
        assertEquals(101, shadowOf(VpnRuntime.activeService!!).lastForegroundNotificationId)
        HostDevice.await { notificationText() == "VPN подключён" }
        // Core.activeGeneration returns 0 when no run is active, so a positive value shows that
        // the core was started.
        assertTrue(Gramxray.activeGeneration() > 0)
        val tun = HostTun.established()!!
        assertEquals(listOf("172.19.0.1/30", "0.0.0.0/0", "172.19.0.2"), listOf(tun.addresses[0], tun.routes[0], tun.dnsServers[0]))
    }

    @Test
    fun disconnectsFromTheNotificationAndFromTheApp() {
        enrol("a" to server.localPort)
        connect()
        // single() also asserts that the notification carries exactly one action.
        val action = notification()!!.actions.single()
        assertEquals("Отключить", action.title)
        // Sending the action's PendingIntent behaves like the user tapping the action in the
        // notification.
        action.actionIntent.send()
        HostDevice.await(::stopped)
        assertNull(HostTun.established())
        // The test reconnects after the notification-driven stop so it can also check disconnect()
        // called from the app.
        connect()
        VpnRuntime.disconnect(context)
        HostDevice.await(::stopped)
        assertEquals(null to "VPN отключён", HostTun.established() to VpnRuntime.state.value.connectionStatusText())
    }

    @Test
    fun automaticModeMeasuresTheServersAndTakesTheReachableOne() {
        // Binding and then closing a socket yields a port that refuses connections. Core times a
        // TCP connect per outbound and reports -1 latency for an outbound with no samples, so "b"
        // cannot be reached.
        val closed = ServerSocket(0, 50, server.inetAddress).use { it.localPort }
        enrol("b" to closed, "c" to server.localPort)
        connect()
        val state = VpnRuntime.state.value
        assertEquals("c" to 1, state.activeServerId to state.autoTestedRoutes)
    }

    @Test
    fun excludedAppsBypassTheInterface() {
        val browser = "com.example.browser"
        val packages = shadowOf(context.packageManager)
        // The browser is given a uid, a granted INTERNET permission and a launcher activity, and
        // setPackagesForUid maps the uid back to the package.
        packages.installPackage(PackageInfo().apply {
            packageName = browser
            applicationInfo = ApplicationInfo().apply { packageName = browser; uid = 10_123 }
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        val launcher = ComponentName(browser, "$browser.Main")
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        packages.setPackagesForUid(10_123, browser)
        runBlocking { AppRouting.refresh(context) }
        AppRouting.toggle(browser, true)
        // Routing is refreshed, toggled and applied before enrolment and connection. The test then
        // expects the interface to exclude exactly this one package.
        assertTrue(runBlocking { AppRouting.apply(context) })
        enrol("a" to server.localPort)
        connect()
        assertEquals(listOf(browser), HostTun.established()!!.disallowedApplications)
    }

    @Test
    fun resumesWhenTheSystemRestartsTheServiceUnlessTheUserDisconnected() {
        enrol("a" to server.localPort)
        connect()
        // The old interface is kept so that the identity check (!==) can prove the restarted
        // service established a new interface.
        val before = HostTun.established()
        HostDevice.restart(PriroFenService::class.java)
        HostDevice.await { VpnRuntime.state.value.status == VpnStatus.CONNECTED && HostTun.established().let { it != null && it !== before } }
        assertEquals("a", VpnRuntime.state.value.activeServerId)
        VpnRuntime.disconnect(context)
        HostDevice.await(::stopped)
        // Once the user has disconnected, a system restart of the service must leave everything
        // stopped.
        HostDevice.restart(PriroFenService::class.java)
        HostDevice.await(::stopped)
        assertNull(HostTun.established())
    }

    @Test
    fun connectIsRefusedWithoutVpnPermissionOrProfile() {
        enrol("a" to server.localPort)
        // A non-null prepare intent means the user has not yet given VPN consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        VpnRuntime.connect(context)
        // The assertion follows immediately with no wait, so the refusal is expected to be set
        // synchronously by connect().
        assertEquals(VpnStatus.ERROR to "Разрешите системное VPN-подключение.", VpnRuntime.state.value.let { it.status to it.errorMessage })
        ShadowVpnService.setPrepareResult(null)
        // With consent restored, the only remaining reason to refuse is the missing profile.
        VpnRuntime.forgetProfile(context)
        VpnRuntime.connect(context)
        assertEquals(VpnStatus.ERROR to "Сначала импортируйте профиль подключения.", VpnRuntime.state.value.let { it.status to it.errorMessage })
        // Neither refused connect started the service.
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun aRefusedConfigOrAFailedCheckEndsTheConnectionWithAnError() {
        enrol("a" to server.localPort)
        // While refusal is set, Core's begin throws "config: unsupported" for every start.
        Core.refusal = "unsupported"
        connect(VpnStatus.ERROR)
        assertEquals(DiagnosticReason.CORE_START_FAILED, lastReason())
        // The failed service has to be gone before refusal is cleared and the next connect begins.
        HostDevice.await { VpnRuntime.activeService == null }
        Core.refusal = null
        // The servers now answer the connectivity check with 302, and the connection is expected
        // to end in ERROR with reason HTTPS_UNCONFIRMED.
        servers.setConnectivityCheckStatus(302)
        connect(VpnStatus.ERROR)
        assertEquals(DiagnosticReason.HTTPS_UNCONFIRMED, lastReason())
        assertEquals("Не удалось подтвердить связь через VPN. Попробуйте другой сервер или подключитесь позже.", VpnRuntime.state.value.errorMessage)
        HostDevice.await { VpnRuntime.activeService == null }
        // After the failed check, no interface may remain established.
        assertNull(HostTun.established())
    }
}
