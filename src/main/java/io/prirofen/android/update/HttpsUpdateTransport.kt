/*
 * Runs one HTTPS request per read call with fixed timeouts and no redirects or caching, then
 * passes the response stream and its declared length to a caller-supplied suspending operation.
 * The connection in flight is kept in an atomic reference, so cancel, called from elsewhere, can
 * disconnect it and unblock a pending read. Every exit path disconnects, and it clears the
 * reference only if it still holds its own connection.
 */
package io.prirofen.android.update

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class HttpsUpdateTransport(
) {
    /**
     * Null when no read is in flight; compareAndSet keeps an older read from clearing a newer
     * read's connection.
     */
    private val current = AtomicReference<HttpsURLConnection?>()
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Disconnecting may block, so it is done off the caller's thread.
    fun cancel() {
        current.get()?.let { connection ->
            cleanupScope.launch { connection.disconnect() }
        }
    }

    suspend fun <T> read(
        url: String,
        operation: suspend (InputStream, Long) -> T,
    ): T {
        currentCoroutineContext().ensureActive()
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // With redirects off, a 3xx response reaches the status check below and fails it like any
        // other non-200 code.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Identity encoding keeps contentLengthLong equal to the bytes the operation reads; that
        // value is -1 when the server sends no length.
        connection.setRequestProperty("Accept-Encoding", "identity")
        current.set(connection)
        val input = try {
            currentCoroutineContext().ensureActive()
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Release endpoint unavailable"
            }
            connection.inputStream
        } catch (error: Throwable) {
            current.compareAndSet(connection, null)
            connection.disconnect()
            throw error
        }
        // The connection is released whether the operation succeeds or fails.
        return try {
            input.use { operation(it, connection.contentLengthLong) }
        } catch (error: Throwable) {
            current.compareAndSet(connection, null)
            connection.disconnect()
            throw error
        }.also {
            current.compareAndSet(connection, null)
            connection.disconnect()
        }
    }
}
