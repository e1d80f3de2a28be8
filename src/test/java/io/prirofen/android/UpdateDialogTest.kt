package io.prirofen.android

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import io.prirofen.android.update.UpdatePhase
import io.prirofen.android.update.UpdatePhase.AVAILABLE
import io.prirofen.android.update.UpdatePhase.CHECKING
import io.prirofen.android.update.UpdatePhase.DOWNLOADING
import io.prirofen.android.update.UpdatePhase.HIDDEN
import io.prirofen.android.update.UpdatePhase.READY
import io.prirofen.android.update.UpdatePhase.VERIFYING
import io.prirofen.stubs.host.HostPackageManager
import io.prirofen.stubs.host.HostScreen
import io.prirofen.stubs.servers.StandInServers
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The update dialog of MainActivity, from the settings' check to the installer, against the update stand-in. The
 * process's one updater (AppUpdates) and the FileProvider's paths keep the application of the first test that used
 * them, so this test runs in a sandbox, a process, of its own: the instrumented package, which holds no class, only
 * sets its sandbox apart.
 */
@Config(shadows = [HostPackageManager::class], instrumentedPackages = ["io.prirofen.android.update.own"])
class UpdateDialogTest : ActivityTest() {
    // Unconfined runs the collector on the thread that sets each state, so no step is skipped.
    private val watcher = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun installApp() {
        HostPackageManager.installBaseApk(app, StandInServers.installedApk())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun withdraw() {
        watcher.cancel()
        activity.updates.dismiss()
        standins.withdrawRelease()
    }

    @Test
    fun forcedCheckShowsTheReleaseAndItsVerifiedDownloadGoesToTheInstaller() {
        launch()
        signInThroughGate(standins.addAccount("Анна", "active", later, 3))
        standins.publishRelease(45, "0.4.18", 26, "Faster reconnects", StandInServers.builtApks())
        val states = CopyOnWriteArrayList<Pair<UpdatePhase, Long>>()
        watcher.launch { activity.updates.state.collect { states += it.phase to it.bytes } }
        HostScreen.tap("nav-settings")
        HostScreen.tap("settings-about")
        HostScreen.tap("settings-updates")
        HostScreen.tap("settings-check-updates")
        HostScreen.settle { "Версия 0.4.18" in HostScreen.texts() }
        assertTrue(shows("app-update-dialog") && "Faster reconnects" in HostScreen.texts())

        // Downloaded, the update asks for the permission to install apps, which the user does not give at first.
        HostScreen.tap("Обновить")
        var permission: Intent? = null
        HostScreen.settle { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }?.also { permission = it } != null }
        val progress = states.filter { it.first == DOWNLOADING }.map { it.second }
        assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b })
        shadowOf(activity).receiveResult(permission!!, Activity.RESULT_CANCELED, null)
        HostScreen.settle { activity.updates.state.value.errorMessage != null }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        HostScreen.tap("Установить")
        var installer: Intent? = null
        HostScreen.settle { shadowOf(app).nextStartedActivity?.takeIf { it.type == APK }?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("content://io.prirofen.android.updates/update_packages/release-45.apk", installer!!.dataString)
        val phases = states.map { it.first }.fold(listOf<UpdatePhase>()) { seen, phase -> if (seen.lastOrNull() == phase) seen else seen + phase }
        assertEquals(listOf(HIDDEN, CHECKING, AVAILABLE, DOWNLOADING, READY, VERIFYING, READY), phases)
    }

    private companion object {
        const val APK = "application/vnd.android.package-archive"
    }
}
