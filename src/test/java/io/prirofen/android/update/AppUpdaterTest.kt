/*
 * Checks AppUpdater's phase machine against a scripted UpdateRepository and an injected clock:
 * quiet and throttled background checks, dismissal, keeping or discarding the downloaded file, and
 * a failed pre-install validation. Each test runs inside runBlocking and passes that scope to the
 * updater. The updater's coroutines therefore run only when the test suspends, which is why it
 * yields or awaits phases between steps.
 */
package io.prirofen.android.update

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val release = AppRelease(45, "0.4.18", "Fixes", ApkArtifact("x86_64", "u", 100, "0".repeat(64)))

    /**
     * Inside latest(), latest.invoke() calls the constructor lambda, not the method, so a test can
     * swap the answer mid-run; checks counts each call.
     */
    private class Repository(var latest: () -> AppRelease?) : UpdateRepository {
        val file: File = File.createTempFile("release", ".apk").apply { deleteOnExit() }
        var validateFails = false
        val discarded = mutableListOf<File>()
        var checks = 0

        override suspend fun latest(): AppRelease? {
            checks++
            return latest.invoke()
        }

        // Reports no progress and always returns the same temporary file, which discard later
        // records.
        override suspend fun download(release: AppRelease, progress: (Long) -> Unit): File {
            return file
        }

        // require throws IllegalArgumentException when validateFails is set.
        override suspend fun validateReady(release: AppRelease, file: File) = require(!validateFails)

        override fun discard(file: File) {
            discarded += file
        }
    }

    private suspend fun AppUpdater.awaitPhase(phase: UpdatePhase) = withTimeout(5_000) { state.first { it.phase == phase } }

    private fun updater(scope: CoroutineScope, repository: Repository, clock: () -> Long = { 0L }) = AppUpdater(repository, scope, clock)

    @Test
    fun backgroundChecksStayQuietAndAreThrottled() = runBlocking<Unit> {
        var now = 0L
        val repository = Repository { throw IOException("offline") }
        val updater = updater(this, repository) { now }
        updater.check()
        // Waits for the failing check to run, then yields once more so the updater can handle the
        // exception before the phase is read.
        withTimeout(5_000) { while (repository.checks < 1) yield() }
        yield()
        assertEquals(UpdatePhase.HIDDEN, updater.state.value.phase)

        // At 299 999 ms the check is throttled and the repository is not called again; at 300 000
        // it is.
        now = 299_999
        updater.check()
        yield()
        assertEquals(1, repository.checks)

        repository.latest = { release }
        now = 300_000
        updater.check()
        updater.awaitPhase(UpdatePhase.AVAILABLE)
        assertEquals(2, repository.checks)

        // A dismissed version stays hidden from background checks, but a forced one shows it.
        updater.dismiss()
        // Six hours on, a background check reaches the repository again but stays HIDDEN for the
        // dismissed version.
        now += 21_600_000
        updater.check()
        withTimeout(5_000) { while (repository.checks < 3) yield() }
        yield()
        assertEquals(UpdatePhase.HIDDEN, updater.state.value.phase)
        updater.check(force = true)
        // A forced check enters CHECKING synchronously, before any suspension.
        assertEquals(UpdatePhase.CHECKING, updater.state.value.phase)
        updater.awaitPhase(UpdatePhase.AVAILABLE)
    }

    @Test
    fun unavailableInstallerKeepsTheFileUntilDismissed() = runBlocking<Unit> {
        val repository = Repository { release }
        val updater = updater(this, repository)
        updater.check(force = true)
        updater.awaitPhase(UpdatePhase.AVAILABLE)
        updater.download()
        updater.awaitPhase(UpdatePhase.READY)

        updater.installationUnavailable()
        // Without an installer the file stays READY, the error message is set and nothing is
        // discarded.
        assertEquals(UpdatePhase.READY, updater.state.value.phase)
        assertNotNull(updater.state.value.errorMessage)
        assertTrue(repository.discarded.isEmpty())

        updater.dismiss()
        // Dismissing resets the state to its defaults and discards the kept file once.
        assertEquals(UpdateState(), updater.state.value)
        assertEquals(listOf(repository.file), repository.discarded)
    }

    @Test
    fun failedVerificationDiscardsTheFileAndKeepsTheRelease() = runBlocking<Unit> {
        val repository = Repository { release }
        val updater = updater(this, repository)
        updater.check(force = true)
        updater.awaitPhase(UpdatePhase.AVAILABLE)
        updater.download()
        updater.awaitPhase(UpdatePhase.READY)
        repository.validateFails = true
        updater.prepareInstall()
        // A failed validation moves to ERROR but keeps the release, and discards the file.
        assertEquals(release, updater.awaitPhase(UpdatePhase.ERROR).release)
        assertEquals(listOf(repository.file), repository.discarded)
    }
}
