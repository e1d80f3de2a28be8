/*
 * Sends requests to a fixed HTTPS control endpoint and returns the status code with the JSON body.
 * Blocking URL-connection work runs on Dispatchers.IO inside a cancellable suspension. An overall
 * timeout is turned into an IOException. The connection it uses goes out either through default
 * routing, while the VPN is connected over the BYPASS transport, or through a chosen non-VPN
 * network. A shared AtomicReference lets cancellation disconnect a request that is still running.
 */
package io.prirofen.android.access

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class NativeControlApi internal constructor(
    private val open: (URL) -> HttpsURLConnection,
    private val timeoutMillis: Long = 20_000,
) : NativeControlTransport {
    /**
     * With the VPN connected over BYPASS the URL opens on default routing; in any other state the
     * socket is bound to a network from controlNetwork, and an IOException is thrown if none fits.
     */
    constructor(context: Context) : this({ url ->
        if (
            VpnRuntime.state.value.status == VpnStatus.CONNECTED &&
            VpnRuntime.state.value.activeTransport == VpnTransport.BYPASS
        ) {
            url.openConnection() as HttpsURLConnection
        } else {
            val network = controlNetwork(context) ?: throw IOException("No underlying control network")
            network.openConnection(url) as HttpsURLConnection
        }
    })

    override suspend fun request(path: String, body: JSONObject?, token: String?): NativeControlResponse {
        // Rejects the path before any network work, so it fails with IllegalArgumentException
        // rather than IOException.
        require(isControlApiPath(path)) { "Unsupported control endpoint" }
        val url = URL("https://control.example/api/app$path")
        val encoded = body?.toString()?.toByteArray(Charsets.UTF_8)
        try {
            return withTimeout(timeoutMillis) {
                // Bridges the blocking I/O to a coroutine; resume, resumeWithException or cancel
                // on the IO thread completes it.
                suspendCancellableCoroutine { continuation ->
                    val active = AtomicReference<HttpsURLConnection?>(null)
                    // Runs on timeout or caller cancellation and disconnects the published
                    // connection on an IO thread, which unblocks a pending read.
                    continuation.invokeOnCancellation {
                        active.get()?.let { connection ->
                            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable { runCatching { connection.disconnect() } })
                        }
                    }
                    Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                        var connection: HttpsURLConnection? = null
                        try {
                            // Called between blocking steps so work stops once the continuation is
                            // no longer active.
                            fun checkCancelled() {
                                if (!continuation.isActive) throw CancellationException("Control request cancelled")
                            }
                            checkCancelled()
                            connection = open(url)
                            // Published before configuration so a cancellation during the write or
                            // read can reach this connection.
                            active.set(connection)
                            checkCancelled()
                            connection.apply {
                                connectTimeout = 8_000
                                readTimeout = 8_000
                                instanceFollowRedirects = false
                                useCaches = false
                                // A null body means GET; any body, even an empty JSON object,
                                // means POST.
                                requestMethod = if (encoded == null) "GET" else "POST"
                                setRequestProperty("Accept", "application/json")
                                setRequestProperty("X-Gram-Capabilities", "bypass-v1")
                                setRequestProperty("Connection", "close")
                                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                                if (encoded != null) {
                                    doOutput = true
                                    setRequestProperty("Content-Type", "application/json")
                                    // Writing the body sends the request before responseCode is
                                    // read.
                                    outputStream.use { it.write(encoded) }
                                }
                            }
                            checkCancelled()
                            val status = connection.responseCode
                            // Non-2xx responses are read from errorStream, so error bodies are
                            // parsed as JSON too; a null stream becomes an IOException.
                            val input = (if (status in 200..299) connection.inputStream else connection.errorStream)
                                ?: throw IOException("Missing control response")
                            val bytes = input.use { stream ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    checkCancelled()
                                    val count = stream.read(buffer)
                                    if (count < 0) break
                                    // Caps the body at 1 MiB before copying: e.g. 1,044,480
                                    // buffered bytes plus an 8,192-byte read gives 1,052,672,
                                    // which exceeds 1,048,576 and throws.
                                    if (output.size() + count > 1_048_576) throw IOException("Control response too large")
                                    output.write(buffer, 0, count)
                                }
                                output.toByteArray()
                            }
                            checkCancelled()
                            // A body that isn't a JSON object throws from JSONObject and reaches
                            // the generic catch below.
                            continuation.resume(NativeControlResponse(status, JSONObject(bytes.toString(Charsets.UTF_8))))
                        } catch (exception: CancellationException) {
                            // Cancellation found by checkCancelled cancels the continuation rather
                            // than resuming it with an error.
                            continuation.cancel(exception)
                        } catch (exception: Exception) {
                            // A failure is delivered only while the caller still waits.
                            if (continuation.isActive) continuation.resumeWithException(exception)
                        } finally {
                            // Disconnects on every exit path, including success, since each
                            // request closes its connection.
                            runCatching { connection?.disconnect() }
                        }
                    })
                }
            }
        } catch (exception: TimeoutCancellationException) {
            // If the caller's own coroutine was cancelled, this rethrows that cancellation; only
            // this method's own timeout becomes an IOException.
            currentCoroutineContext().ensureActive()
            throw IOException("Control request timed out", exception)
        }
    }

    private companion object {
        /**
         * Tries in order: the VPN service's control network, the active network, a validated
         * suitable network, then any suitable network; returns null if none qualifies.
         */
        fun controlNetwork(context: Context): Network? {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val protected = VpnRuntime.activeService?.controlNetwork()
            if (protected != null && manager.isSuitableControlNetwork(protected)) return protected
            manager.activeNetwork?.takeIf(manager::isSuitableControlNetwork)?.let { return it }
            val candidates = manager.allNetworks.filter(manager::isSuitableControlNetwork)
            return candidates.firstOrNull { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
                ?: candidates.firstOrNull()
        }
    }
}

// Only non-VPN, unrestricted networks with internet access can carry control traffic.
// Top level, since a member extension cannot be passed as a function reference.
private fun ConnectivityManager.isSuitableControlNetwork(network: Network): Boolean {
    // A network with no capability data at all counts as unsuitable.
    val capabilities = getNetworkCapabilities(network) ?: return false
    return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
}
