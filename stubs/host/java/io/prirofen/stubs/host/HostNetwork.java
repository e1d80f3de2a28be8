// Stand-in for the device's network stack under Robolectric, the app's Android host here: a Network
// opens URL connections and resolves names through the JVM's own stack, as a phone's default network
// would, instead of the platform's per-network resolver, which Robolectric lacks. Listed in robolectric.properties.
package io.prirofen.stubs.host;

import android.net.Network;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress getByName(String host) throws IOException {
        return InetAddress.getByName(host);
    }
}
