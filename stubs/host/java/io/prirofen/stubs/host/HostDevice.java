// Stand-in for what a phone has of itself and Robolectric, the app's Android host here, leaves out: the
// default network carries the internet (NET_CAPABILITY_INTERNET), which the app asks of a network before it
// sends control requests through it. Robolectric resets network state after each test, so a test that
// reaches the stand-in servers through the app calls online() first.
package io.prirofen.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class HostDevice {
    private HostDevice() {
    }

    public static void online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
