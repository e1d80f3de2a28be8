/*
 * Runs AppUpdater with AndroidUpdateRepository against releases, the shared server, which
 * publishes, withdraws or swaps the served APK. The updater's scope runs on
 * Dispatchers.Main.immediate, so nothing advances until await idles the main looper. Before each
 * test the base APK is installed through HostPackageManager, giving the checks an installed
 * version to compare with. After each test the scope is cancelled and the release withdrawn. The
 * tests cover the check results, download progress, rejection of altered bytes and the installer
 * intent.
 */
package io.prirofen.android.update

import android.content.Intent
import android.os.Looper
import io.prirofen.stubs.host.HostPackageManager
import io.prirofen.stubs.servers.StandInServers
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The updater with the app's own repository and transport against the update stand-in (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPackageManager::class])
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val releases = StandInServers.shared()
    /**
     * Takes the first built APK whose path names x86_64, the ABI the expected artifact names.
     */
    private val apk = File(StandInServers.builtApks().first { "x86_64" in it })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val updater = AppUpdater(AndroidUpdateRepository(app), scope)
    /**
     * The cache directory where downloaded packages land, checked for leftovers after a refused
     * download.
     */
    private val packages = File(app.cacheDir, "update-packages")

    @Before
    fun installApp() = HostPackageManager.installBaseApk(app, StandInServers.installedApk())

    @After
    fun stop() {
        scope.cancel()
        releases.withdrawRelease()
    }

    /** Runs the main looper, where the updater's scope lives, until the state is reached. */
    private fun await(phase: UpdatePhase, done: (UpdateState) -> Boolean = { true }): UpdateState {
        val deadline = System.currentTimeMillis() + 20_000
        // Loops until both the phase and the extra condition hold, failing with the last state
        // after 20 s.
        while (updater.state.value.let { it.phase != phase || !done(it) }) {
            check(System.currentTimeMillis() < deadline) { "Still ${updater.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return updater.state.value
    }

    private fun publish(code: Long = 45, name: String = "0.4.18", notes: String = "Faster reconnects") =
        releases.publishRelease(code, name, 26, notes, StandInServers.builtApks())

    private fun available(): AppRelease {
        publish()
        updater.check(force = true)
        return await(UpdatePhase.AVAILABLE).release!!
    }

    @Test
    fun releaseNotNewerIsUpToDateAndAMissingManifestIsAnError() {
        // A release with code 44 is expected to be not newer than the installed app, so the check
        // reports it as up to date.
        publish(code = 44, name = "0.4.17")
        updater.check(force = true)
        await(UpdatePhase.UP_TO_DATE)

        releases.withdrawRelease()
        // Dismissing clears the up-to-date state, so the next forced check shows the missing
        // manifest's error.
        updater.dismiss()
        updater.check(force = true)
        assertNotNull(await(UpdatePhase.ERROR).errorMessage)
    }

    @Test
    fun newerReleaseIsAvailableWithItsNotesAndVersion() {
        val release = available()
        // The expected digest is the lowercase hex SHA-256 of the built APK, which the manifest
        // must announce along with its length.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val url = "https://app-updates.example/downloads/app-0.4.18-x86_64.apk"
        assertEquals(AppRelease(45, "0.4.18", "Faster reconnects", ApkArtifact("x86_64", url, apk.length(), sha256)), release)
    }

    @Test
    fun downloadShowsRisingProgressThenIsReadyToInstall() {
        available()
        val progress = CopyOnWriteArrayList<Long>()
        // Unconfined runs the collector on the thread that sets each state, so no progress step is skipped.
        scope.launch(Dispatchers.Unconfined) {
            // Records the byte count of every DOWNLOADING state.
            updater.state.collect { if (it.phase == UpdatePhase.DOWNLOADING) progress += it.bytes }
        }
        updater.download()
        val ready = await(UpdatePhase.READY)
        // More than two steps, each strictly larger than the last, ending at the APK's length.
        assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b })
        assertEquals(apk.length(), progress.last())
        assertEquals(apk.length(), ready.bytes)
        assertArrayEquals(apk.readBytes(), ready.file!!.readBytes())
        // The install request is one-shot: the first consume returns true and the second false.
        assertTrue(updater.consumeInstallRequest())
        assertFalse(updater.consumeInstallRequest())
    }

    @Test
    fun downloadOfOtherBytesThanAnnouncedIsRefused() {
        val release = available()
        // One extra zero byte, so only the length differs.
        val longer = File.createTempFile("longer", ".apk").apply { deleteOnExit(); writeBytes(apk.readBytes() + byteArrayOf(0)) }
        val altered = File.createTempFile("altered", ".apk").apply {
            deleteOnExit()
            // The middle byte is raised by one, so the length matches and only the hash differs.
            writeBytes(apk.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        }
        for (served in listOf(longer, altered)) {
            releases.serveInstead(served.path)
            updater.download()
            assertEquals(release, await(UpdatePhase.ERROR).release)
            // A refused download keeps the release in ERROR and leaves no file in the packages
            // directory.
            assertEquals(emptyList<String>(), packages.list()!!.toList())
        }

        releases.serveInstead(null)
        updater.download()
        await(UpdatePhase.READY)
    }

    @Test
    fun verifiedDownloadGoesToTheInstallerThroughTheFileProvider() {
        available()
        updater.download()
        await(UpdatePhase.READY)
        updater.prepareInstall()
        // prepareInstall enters VERIFYING synchronously, before the looper runs.
        assertEquals(UpdatePhase.VERIFYING, updater.state.value.phase)
        await(UpdatePhase.READY) { it.installerReady }
        val file = updater.consumeInstallerReady()!!
        // The installer-ready file can be taken only once.
        assertNull(updater.consumeInstallerReady())

        val intent = UpdateInstaller.intent(app, file)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The FileProvider URI names the file after the release code, under the update packages
        // path.
        assertEquals("content://io.prirofen.android.updates/update_packages/release-45.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The clip data carries the same URI, so the read grant reaches the installer.
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
    }
}
