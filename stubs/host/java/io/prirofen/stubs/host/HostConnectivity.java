// Stand-in for the device's connectivity service under Robolectric, the app's Android host here. It extends
// Robolectric's ShadowConnectivityManager where a device behaves otherwise: a network callback that is registered
// or requested is told at once of the networks that already match it (available, capabilities, then link
// properties), and while HostTun's interface is up the active network is a VPN network (TRANSPORT_VPN with
// INTERNET, without NOT_VPN), which goes again when the interface is closed. Listed in robolectric.properties.
package io.prirofen.stubs.host;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(ConnectivityManager.class)
public class HostConnectivity extends ShadowConnectivityManager {
    /** The VPN network's id, apart from Robolectric's Wi-Fi (1) and mobile (0) networks. */
    private static final int VPN_NET_ID = 100;

    private static Network vpn() {
        return ShadowNetwork.newInstance(VPN_NET_ID);
    }

    @Override
    @Implementation
    protected Network getActiveNetwork() {
        return HostTun.established() != null ? vpn() : super.getActiveNetwork();
    }

    @Override
    @Implementation
    protected Network[] getAllNetworks() {
        Network[] networks = super.getAllNetworks();
        if (HostTun.established() == null) return networks;
        Network[] all = Arrays.copyOf(networks, networks.length + 1);
        all[networks.length] = vpn();
        return all;
    }

    @Override
    @Implementation
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        if (!vpn().equals(network)) return super.getNetworkCapabilities(network);
        if (HostTun.established() == null) return null;
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = org.robolectric.Shadows.shadowOf(capabilities);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        return capabilities;
    }

    @Override
    @Implementation
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        for (Network network : super.getAllNetworks()) {
            NetworkCapabilities capabilities = super.getNetworkCapabilities(network);
            if (capabilities == null || !request.canBeSatisfiedBy(capabilities)) continue;
            // Robolectric posts onAvailable and onCapabilitiesChanged to the callbacks that match.
            setNetworkCapabilities(network, capabilities);
            LinkProperties link = getLinkProperties(network);
            if (link != null) target.post(() -> callback.onLinkPropertiesChanged(network, link));
        }
    }
}
