// The app's start under Robolectric, its Android host here: the host's part and nothing more. It seeds and runs
// the stand-in servers, launches the manifest's launcher activity as a launcher would (Robolectric creates the
// manifest's GramApplication first), plays the browser and the user where the app hands over to them, and after
// each step writes a screenshot to app/target/start/ and prints the texts on screen.
// Run: mvn -B -q test -Dtest=GramStart [-Dstart=login|settings|tariffs|connect|tv]
package io.prirofen.stubs.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.prirofen.android.MainActivity
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.access.NativePlans
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.stubs.servers.StandInServers
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class GramStart {
    private val output = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var shots = 0
    private lateinit var activity: Activity

    @Test
    fun start() {
        val mode = System.getProperty("start").orEmpty()
        if (mode == "tv") RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television")
        val app = RuntimeEnvironment.getApplication()
        // A device with animations off, so that every screen settles.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        HostDevice.online()
        val servers = StandInServers.shared()
        val address = InetAddress.getByName("control.example")
        val expires = Instant.now().plus(30, ChronoUnit.DAYS).toString()
        val account = servers.addAccount("Анна", "active", expires, 3)
        val frankfurt = ServerSocket(0, 50, address)
        servers.addServer("de-1", "Frankfurt", "DE", "Frankfurt", "vless,xhttp,hysteria2", frankfurt.localPort)
        servers.addServer("nl-1", "Amsterdam", "NL", "Amsterdam", "vless,hysteria2", ServerSocket(0, 50, address).use { it.localPort })
        servers.addPlan("month", "Месяц", 29_900, 30, 3, 1, 0, "manual", true)
        servers.addPlan("half-year", "Полгода", 149_900, 180, 3, 6, 15, "auto", false)
        servers.addPlan("year", "Год", 269_900, 365, 5, 12, 25, "auto", false)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        activity = controller.get()
        show("start")
        if (mode.isEmpty()) return

        if (mode == "tv") {
            // The television shows a QR code; the user's phone opens it and approves there.
            HostScreen.tap("Войти через Google")
            HostScreen.settle { NativeAccess.state.value.loginQrUrl != null }
            show("sign-in-code")
            servers.approveLogin(NativeAccess.state.value.loginQrUrl!!.substringAfter("#connect/"), account)
        } else {
            // The browser: the app opens the sign-in page, the user approves there, and the page returns to the app.
            HostScreen.tap("auth-provider-google")
            val page = HostScreen.browser()
            servers.approveLogin(page.substringAfter("#connect/"), account)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirofen://open?login=return&request_id=${page.substringAfter("#connect/")}")))
        }
        HostScreen.settle { NativeAccess.state.value.canOpenApplication && !NativeAccess.state.value.busy }
        show("signed-in")
        when (mode) {
            "settings" -> HostScreen.tap("nav-settings")
            "tariffs" -> {
                HostScreen.tap("nav-tariffs")
                HostScreen.settle { NativePlans.state.value.catalog != null }
            }
            "connect" -> {
                // The first press activates this device under the account, the second connects.
                HostScreen.tap("main-primary-action")
                HostScreen.settle { VpnRuntime.state.value.profileName != null && !NativeAccess.state.value.busy }
                show("activated")
                // The system's VPN consent and the notification permission, already given.
                ShadowVpnService.setPrepareResult(null)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
                HostScreen.tap("main-primary-action")
                HostScreen.settle { VpnRuntime.state.value.status == VpnStatus.CONNECTED }
            }
            else -> return
        }
        show(mode)
        frankfurt.close()
    }

    private fun show(name: String) {
        val file = File(output, "%02d-%s.png".format(++shots, name))
        HostScreen.shot(activity, file)
        println("== Screen $name: ${file.path}")
        HostScreen.texts().forEach { println("   $it") }
    }
}
