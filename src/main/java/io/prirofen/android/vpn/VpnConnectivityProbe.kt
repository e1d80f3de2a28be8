package io.prirofen.android.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * HTTPS proof through the tunnel. The app's own sockets are routed into its VPN, so a request to a
 * 204 endpoint is answered through the tunnel. Returning normally means confirmed; any throw means
 * not confirmed.
 */
internal class VpnConnectivityProbe {
    /**
     * Volatile because cancel may run on another thread while a check is in flight.
     */
    @Volatile private var active: HttpURLConnection? = null

    suspend fun check(shouldContinue: () -> Boolean) = coroutineScope {
        val connection = URL(PROBE_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        active = connection
        val response = async(Dispatchers.IO) { connection.responseCode }
        try {
            // Polled while the request runs, so a stale session or a network change stops it early.
            while (!response.isCompleted) {
                if (!shouldContinue()) throw CancellationException("VPN check is no longer current")
                delay(POLL_MS)
            }
            if (response.await() != HttpURLConnection.HTTP_NO_CONTENT) throw IOException("Unexpected HTTPS answer")
        } finally {
            // Disconnecting unblocks a request that is still in flight.
            connection.disconnect()
            if (active === connection) active = null
        }
    }

    fun cancel() {
        active?.disconnect()
    }

    private companion object {
        const val PROBE_URL = "https://connectivitycheck.gstatic.com/generate_204"
        const val TIMEOUT_MS = 10_000
        const val POLL_MS = 100L
    }
}
