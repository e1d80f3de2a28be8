/*
 * Runs an in-app update flow and publishes its progress as one StateFlow of UpdateState. check
 * asks the repository for the latest release, download fetches that release while reporting
 * received bytes, prepareInstall validates the downloaded file, and the consume methods give the
 * UI one-shot signals. Each background step goes through operation, which chains a new coroutine
 * after the previous job. Each step checks for cancellation before writing state, so a step that
 * dismiss cancelled writes no result. Automatic checks are throttled by lastSuccess and
 * lastAttempt, and a dismissed versionCode is not shown again by an automatic check.
 */
package io.prirofen.android.update

import android.os.SystemClock
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdater(
    private val repository: UpdateRepository,
    private val scope: CoroutineScope,
    private val now: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    // Holds the most recently launched operation; check and download treat its isActive as a busy
    // flag, and operation waits on it before starting the next block.
    private var job: Job? = null
    // Set on every check that gets past the throttle, including checks that later fail.
    private var lastAttempt: Long? = null
    // Set after a successful fetch and cleared on failure, so a failed fetch is throttled only by
    // FailureRetry.
    private var lastSuccess: Long? = null
    // Holds the versionCode of the release shown when dismiss was last called, and is used only to
    // hide that release from automatic checks.
    private var dismissedCode: Long? = null

    fun check(force: Boolean = false) {
        if (job?.isActive == true) {
            // A background check is already running. Showing CHECKING makes it report its result
            // as if forced (see userWaiting).
            if (force && mutable.value.phase == UpdatePhase.HIDDEN) {
                mutable.value = UpdateState(phase = UpdatePhase.CHECKING)
            }
            return
        }
        // An automatic check runs only while HIDDEN and when it is outside both throttle windows.
        // For example, with a last attempt at 1,000,000 and now at 1,200,000, the gap of 200,000
        // is under 300,000, so the call returns without fetching.
        if (!force) {
            if (mutable.value.phase != UpdatePhase.HIDDEN) return
            val current = now()
            val succeeded = lastSuccess
            if (succeeded != null && current - succeeded < SuccessInterval) return
            lastAttempt?.let { attempted ->
                if (current - attempted < FailureRetry) return
            }
        }
        // This is stamped before the fetch, so even a failed attempt delays the next automatic
        // check.
        lastAttempt = now()
        if (force) mutable.value = UpdateState(phase = UpdatePhase.CHECKING)
        operation {
            try {
                val release = repository.latest()
                // If dismiss cancelled the job while latest() was running, this stops the block
                // before any state is written.
                coroutineContext.ensureActive()
                lastSuccess = now()
                // The check counts as user-facing if it was forced, or if a forced call upgraded a
                // running background check to CHECKING.
                val userWaiting = force || mutable.value.phase == UpdatePhase.CHECKING
                mutable.value = when {
                    release == null -> UpdateState(
                        if (userWaiting) UpdatePhase.UP_TO_DATE else UpdatePhase.HIDDEN
                    )
                    // An automatic check stays hidden for the dismissed version, while a
                    // user-facing check still shows it as AVAILABLE.
                    !userWaiting && dismissedCode == release.versionCode -> UpdateState()
                    else -> UpdateState(
                        UpdatePhase.AVAILABLE,
                        release = release
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that it is never reported as ERROR.
                throw exception
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                lastSuccess = null
                // A failed background check stays silent and resets to HIDDEN, and only a
                // user-facing check shows the error.
                mutable.value = if (force || mutable.value.phase == UpdatePhase.CHECKING) {
                    UpdateState(
                        UpdatePhase.ERROR,
                        errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437."
                    )
                } else UpdateState()
            }
        }
    }

    fun download() {
        // A call made while any operation is running is ignored.
        if (job?.isActive == true) return
        // A release must already be in state, so this works only after a check has found one.
        val release = mutable.value.release ?: return
        mutable.value = UpdateState(UpdatePhase.DOWNLOADING, release = release)
        operation {
            var file: File? = null
            try {
                // The progress callback changes bytes only while the state is still DOWNLOADING
                // this same release, so a late callback after dismiss or an error cannot bring the
                // download back.
                file = repository.download(
                    release
                ) { received ->
                    mutable.update { value ->
                        if (
                            value.phase == UpdatePhase.DOWNLOADING &&
                            value.release == release
                        ) value.copy(bytes = received) else value
                    }
                }
                coroutineContext.ensureActive()
                val downloadedFile = file
                // bytes is set to the full artifact size, and requestInstall flags the finished
                // download once for consumeInstallRequest.
                mutable.value = UpdateState(
                    UpdatePhase.READY,
                    release = release,
                    bytes = release.artifact.size,
                    file = downloadedFile,
                    requestInstall = true
                )
            } catch (exception: CancellationException) {
                // file is assigned only after download returns, so a file exists here only when
                // the ensureActive check above threw; a finished file is then removed.
                file?.let(repository::discard)
                throw exception
            } catch (_: Exception) {
                file?.let(repository::discard)
                coroutineContext.ensureActive()
                mutable.value = UpdateState(
                    UpdatePhase.ERROR,
                    release = release,
                    errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437."
                )
            }
        }
    }

    // This returns true at most once for each request and clears the flag so the UI acts on it one
    // time.
    fun consumeInstallRequest(): Boolean {
        if (!mutable.value.requestInstall) return false
        mutable.update { it.copy(requestInstall = false) }
        return true
    }

    // This requires READY with both a release and a file, moves to VERIFYING, and returns to READY
    // with installerReady set only if validateReady does not throw.
    fun prepareInstall() {
        val ready = mutable.value
        if (ready.phase != UpdatePhase.READY) return
        val release = ready.release ?: return
        val file = ready.file ?: return
        mutable.value = ready.copy(
            phase = UpdatePhase.VERIFYING,
            errorMessage = null,
            requestInstall = false
        )
        operation {
            try {
                repository.validateReady(release, file)
                coroutineContext.ensureActive()
                // This copies the earlier ready snapshot, so the release, bytes and file stay as
                // they were before verification.
                mutable.value = ready.copy(
                    phase = UpdatePhase.READY,
                    errorMessage = null,
                    requestInstall = false,
                    installerReady = true
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                // A file that fails validation is discarded, so the user must download it again.
                repository.discard(file)
                mutable.value = UpdateState(
                    UpdatePhase.ERROR,
                    release = release,
                    errorMessage = "\u0424\u0430\u0439\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0438\u043b\u0438 \u043d\u0435 \u043f\u0440\u043e\u0448\u0451\u043b \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443. \u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u0435 \u0435\u0433\u043e \u0435\u0449\u0451 \u0440\u0430\u0437."
                )
            }
        }
    }

    // This hands the validated file over once, and only while the phase is READY.
    fun consumeInstallerReady(): File? {
        val value = mutable.value
        if (!value.installerReady || value.phase != UpdatePhase.READY) return null
        mutable.value = value.copy(installerReady = false)
        return value.file
    }

    // This keeps the release and file but returns to READY with a message and cleared flags, so
    // the UI can call prepareInstall again.
    fun installationUnavailable() {
        mutable.update {
            it.copy(
                phase = UpdatePhase.READY,
                errorMessage = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0430. \u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 Gram VPN \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 Android \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.",
                requestInstall = false,
                installerReady = false
            )
        }
    }

    fun dismiss() {
        // If there is no release in state, the previously dismissed code is kept.
        dismissedCode = mutable.value.release?.versionCode ?: dismissedCode
        job?.cancel()
        repository.cancelTransfer()
        mutable.value.file?.let(repository::discard)
        // The state is reset after the job is cancelled, and the cancelled block writes no state
        // because of its ensureActive checks.
        mutable.value = UpdateState()
    }

    // Runs the block once the previously started operation has finished.
    private fun operation(block: suspend () -> Unit) {
        val previous = job
        job = scope.launch {
            // join waits even for a cancelled previous job, and ensureActive then drops this block
            // if dismiss cancelled it while it was waiting.
            previous?.join()
            coroutineContext.ensureActive()
            block()
        }
    }

    private companion object {
        /**
         * These are compared against differences of now(), which by default is elapsedRealtime in
         * milliseconds, so 21,600,000 is six hours and 300,000 is five minutes.
         */
        const val SuccessInterval = 21_600_000L
        const val FailureRetry = 300_000L
    }
}
