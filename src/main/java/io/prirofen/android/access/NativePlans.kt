/*
 * Holds one shared plan-catalog state for observers and fetches the catalog over HTTPS on demand.
 * ensureLoaded skips the fetch while a catalog exists and the last success is under five minutes
 * old. refresh runs at most one fetch at a time, reads on the IO dispatcher and publishes loading,
 * success or error states. A failed refresh keeps any earlier catalog and only adds a message.
 */
package io.prirofen.android.access

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NativePlans {
    private val mutable = MutableStateFlow(PlanCatalogState())
    val state: StateFlow<PlanCatalogState> = mutable.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var refreshJob: Job? = null
    /**
     * Set only after a successful load, from the monotonic elapsed clock, so changes to the wall
     * clock don't affect the five-minute freshness window.
     */
    private var checkedAt = 0L

    fun ensureLoaded() {
        val current = mutable.value
        // Example: loaded at 100 000 ms and called at 350 000 ms gives an age of 250 000, under
        // 300 000, so no fetch starts.
        if (current.catalog != null && SystemClock.elapsedRealtime() - checkedAt < 300_000L) return
        refresh()
    }

    fun refresh() {
        // Drops overlapping calls while a fetch is running instead of queueing another.
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            // Keeps the current catalog visible while loading and clears any earlier error.
            mutable.value = mutable.value.copy(loading = true, error = null)
            try {
                val catalog = withContext(Dispatchers.IO) { loadCatalog() }
                checkedAt = SystemClock.elapsedRealtime()
                // Replaces the whole state with one built only from the new catalog.
                mutable.value = PlanCatalogState(catalog = catalog)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job is not reported as a failed load.
                throw error
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = if (mutable.value.catalog == null)
                        "Не удалось загрузить тарифы. Проверьте интернет и попробуйте снова."
                    else
                        "Не удалось обновить тарифы. Ниже — последний загруженный каталог.",
                )
            }
        }
    }

    private fun loadCatalog(): PlanCatalog {
        val connection = URL("https://service.example/api/public/plans").openConnection() as HttpsURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // Any status other than 200, including a redirect that is not followed, fails here and
            // ends in the caller's error branch.
            require(connection.responseCode == 200)
            // Unknown length (-1) is allowed; the read loop below enforces the 1 MiB cap.
            require(connection.contentLengthLong <= 1_048_576L)
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write, so the buffer never grows past 1 MiB even when
                    // the header gave no length.
                    require(output.size() + read <= 1_048_576)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            PlanCatalogParser.parse(String(bytes, Charsets.UTF_8))
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }
}
