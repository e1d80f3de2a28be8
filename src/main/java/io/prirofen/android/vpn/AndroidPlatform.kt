package io.prirofen.android.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The service's hold on the physical network. It follows the best non-VPN internet network,
 * publishes it as the VPN's underlying network and for control traffic, tells the service when the
 * path is lost or usable again, and builds the TUN interface. Callbacks and metadata retries run on
 * the main looper; the public members may be called from any thread.
 */
internal class AndroidPlatform(private val service: PriroFenService) {
    private val connectivity = service.getSystemService(ConnectivityManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    private var reducer = UnderlyingNetworkReducer()
    private val metadataDeadline = MetadataRetryDeadline()
    private var callback: ConnectivityManager.NetworkCallback? = null
    /** The network the reducer has selected, kept to read its metadata again. */
    private var selected: Network? = null
    @Volatile private var published: Network? = null
    private val retry = Runnable { retryMetadata() }

    /**
     * Follows the network and waits, at most the metadata grace of 1 s, until one is published, so
     * that a fresh connection can measure its routes over it.
     */
    suspend fun start() {
        listen()
        withTimeoutOrNull(1_000L) { while (published == null) delay(50L) }
    }

    @Synchronized
    private fun listen() {
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network) { reducer.available(it) }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                update(network) { reducer.capabilities(it, capabilities.underlying()) }

            override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) =
                update(network) { reducer.link(it, link.underlying()) }

            override fun onLost(network: Network) = update(network) { reducer.lost(it) }
        }
        callback = networkCallback
        // A request, not a listen: the system hands over only its best matching network.
        connectivity.requestNetwork(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            networkCallback,
            handler,
        )
    }

    @Synchronized
    fun stop() {
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        handler.removeCallbacks(retry)
        reducer = UnderlyingNetworkReducer()
        metadataDeadline.clear()
        selected = null
        published = null
    }

    /** The published physical network, or null while none is usable. */
    fun controlNetwork(): Network? = published

    fun protect(fd: Int): Boolean = service.protect(fd)

    /** The physical network's DNS servers, comma-separated, for the bypass core. */
    @Synchronized
    fun physicalDns(): String = reducer.published?.link?.dnsServers.orEmpty().joinToString(",")

    /**
     * Builds the VPN interface and stores its descriptor on the service. Excluded apps bypass it.
     * The Xray core answers DNS sent to the TUN's own resolver address; the bypass core has no such
     * resolver, so its tunnel names a public one.
     */
    fun openTun(bypass: Boolean): Int {
        val builder = service.Builder()
            .setSession("Gram VPN")
            .setMtu(TUN_MTU)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addAddress(InetAddress.getByName(TUN_ADDRESS6), 126)
            .addRoute(InetAddress.getByName("::"), 0)
            .addDnsServer(InetAddress.getByName(if (bypass) BYPASS_DNS else TUN_DNS))
        published?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        val catalog = AppRoutingCatalog(service)
        effectiveRoutingExclusions(
            AppRoutingPreferences(service).load().excluded,
            service.packageName,
            CanExcludeInstalledReference(catalog)::invoke,
        ).forEach { builder.addDisallowedApplication(it) }
        val descriptor = checkNotNull(builder.establish()) { "VPN permission is missing" }
        service.tunDescriptor = descriptor
        return descriptor.fd
    }

    @Synchronized
    private fun update(network: Network, change: (Long) -> UnderlyingNetworkEffect) {
        // Callbacks still queued after stop are dropped.
        if (callback == null) return
        apply(network, change(network.networkHandle))
        scheduleMetadataRetry()
    }

    private fun apply(network: Network, effect: UnderlyingNetworkEffect) {
        if (effect.selectionChanged) selected = network.takeIf { reducer.selectedNetwork == it.networkHandle }
        when (effect.publication) {
            is InterfacePublication.Available -> {
                published = selected
                service.setUnderlyingNetworks(selected?.let { arrayOf(it) })
            }
            InterfacePublication.Unavailable -> {
                published = null
                service.setUnderlyingNetworks(null)
            }
            null -> Unit
        }
        effect.recoveryAvailable?.let(service::networkChanged)
    }

    /** While the selected network's metadata is incomplete, it is read again until it arrives. */
    private fun scheduleMetadataRetry() {
        handler.removeCallbacks(retry)
        val network = reducer.selectedNetwork
        if (network == null || !reducer.awaitingMetadata) {
            metadataDeadline.clear()
            return
        }
        val now = SystemClock.elapsedRealtime()
        metadataDeadline.await(network, now)
        handler.postDelayed(retry, metadataDeadline.retryDelay(now))
    }

    @Synchronized
    private fun retryMetadata() {
        val network = selected ?: return
        if (callback == null) return
        val handle = network.networkHandle
        connectivity.getNetworkCapabilities(network)?.let { apply(network, reducer.capabilities(handle, it.underlying())) }
        connectivity.getLinkProperties(network)?.let { apply(network, reducer.link(handle, it.underlying())) }
        // Past the grace period, a network still without usable metadata counts as unavailable.
        if (metadataDeadline.expired(SystemClock.elapsedRealtime())) apply(network, reducer.confirmUnavailable(handle))
        scheduleMetadataRetry()
    }

    private fun NetworkCapabilities.underlying() = UnderlyingCapabilities(
        metered = !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        type = when {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UnderlyingNetworkType.WIFI
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UnderlyingNetworkType.CELLULAR
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> UnderlyingNetworkType.ETHERNET
            else -> UnderlyingNetworkType.OTHER
        },
        suitable = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !hasTransport(NetworkCapabilities.TRANSPORT_VPN),
    )

    private fun LinkProperties.underlying() = UnderlyingLink(
        name = interfaceName,
        index = interfaceName?.let { name -> runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() },
        addresses = linkAddresses.map { it.toString() }.toSet(),
        defaultRoutes = routes.filter { it.isDefaultRoute }.map { it.toString() }.toSet(),
        dnsServers = dnsServers.mapNotNull { it.hostAddress }.toSet(),
        gateways = routes.filter { it.hasGateway() }.mapNotNull { it.gateway?.hostAddress }.toSet(),
        mtu = (if (Build.VERSION.SDK_INT >= 29) mtu else 0).takeIf { it > 0 } ?: TUN_MTU,
    )

    private companion object {
        const val TUN_MTU = 1500
        const val TUN_ADDRESS = "172.19.0.1"
        const val TUN_ADDRESS6 = "fdfe:dcba:9876::1"
        /** An address inside the TUN; the Xray config routes its port 53 to the DNS module. */
        const val TUN_DNS = "172.19.0.2"
        const val BYPASS_DNS = "1.1.1.1"
    }
}
