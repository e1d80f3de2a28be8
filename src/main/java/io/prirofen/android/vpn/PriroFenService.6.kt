package io.prirofen.android.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.prirofen.android.diagnostics.DiagnosticReason
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class PriroFenService : VpnService() {
    private val networkGeneration = AtomicLong()
    /**
     * Null means availability is not yet known; only false counts as lost.
     */
    @Volatile private var networkAvailable: Boolean? = null
    @Volatile private var tunDescriptor: ParcelFileDescriptor? = null
    @Volatile private var measuredNetworkGeneration: Long? = null
    private val connectivityProbe = VpnConnectivityProbe()

    suspend fun probe(generation: Long): Boolean = try {
        // Checked again after the probe, since the tunnel or VPN routing can go away while it
        // runs.
        if (tunDescriptor == null || !usesVpnNetwork()) error("Check failed.")
        // Stops the probe early once the service is not current, the network is lost, or the
        // generation moves on.
        connectivityProbe.check(shouldContinue = {
            current() && networkAvailable != false && generation == networkGeneration.get()
        })
        // A cancelled coroutine propagates its cancellation instead of returning a result.
        coroutineContext.ensureActive()
        ensureAuthority()
        if (tunDescriptor == null || !usesVpnNetwork()) error("Check failed.")
        generation == networkGeneration.get() && networkAvailable != false
    } catch (cancelled: CancellationException) {
        coroutineContext.ensureActive()
        ensureAuthority()
        // A cancellation caused by a network change counts as a failed probe.
        if (generation != networkGeneration.get()) false
        else throw cancelled
    } catch (failure: ConnectionFailure) {
        // Rethrown so the catch-all below does not turn it into false.
        throw failure
    } catch (e: Exception) {
        // Any other error, including a failed check above, counts as a failed probe.
        coroutineContext.ensureActive()
        ensureAuthority()
        false
    }

    /**
     * Server, transport and name come from the new key only while no start time exists.
     * attemptIndex is zero-based: index 0 of 3 routes gives attempt 1 of 3.
     */
    private fun buildEstablishingState(
        recovering: Boolean,
        connectionKey: ConnectionKey,
        profile: RuntimeConnectionProfile,
        route: RankedAutoRoute?,
        attemptIndex: Int,
        routes: List<RankedAutoRoute>,
        state: VpnState,
    ): VpnState = state.copy(
        status = VpnStatus.CONNECTING,
        lastError = null,
        phase = if (recovering) VpnConnectionPhase.RETRYING else VpnConnectionPhase.STARTING,
        activeServerId = if (state.startedAtElapsedRealtime == null) connectionKey.serverId else state.activeServerId,
        activeTransport = if (state.startedAtElapsedRealtime == null) connectionKey.transport else state.activeTransport,
        serverName = if (state.startedAtElapsedRealtime == null) profile.name else state.serverName,
        verified = false,
        // Latency is kept only when it was measured on the current network.
        latencyMillis = route?.latencyMillis?.takeIf {
            measuredNetworkGeneration == networkGeneration.get()
        },
        autoLoad = freshAutoLoad(profile, System.currentTimeMillis()),
        attempt = attemptIndex + 1,
        total = routes.size,
    )

    private fun usesVpnNetwork(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    private class ConnectionFailure(val reason: DiagnosticReason) : Exception()
}
