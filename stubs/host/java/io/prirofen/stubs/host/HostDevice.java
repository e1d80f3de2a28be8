// The host's part under Robolectric, the app's Android host here, which starts no service by itself and runs the
// main looper only when a test tells it to. online() gives the active network internet access as a device's has.
// await() does, while a test waits, what Android's system server and main thread would: it hands each service
// that the app started its start command (creating the service first when it does not run), destroys the
// services that stopped themselves, and runs the main looper with its clock following real time. restart()
// stands for the system restarting a sticky service: the running instance is destroyed and a new one is started
// without an intent. stopAll() destroys every service that still runs.
package io.prirofen.stubs.host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

public final class HostDevice {
    private static final long TIMEOUT_MS = 30_000;
    /** Running services by class name. */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private HostDevice() {
    }

    /**
     * The active network gets internet access, validated and not managed by a VCN as a device's network is, and
     * the link of this machine's loopback interface.
     */
    public static void online() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), null, "lo", RouteInfo.RTN_UNICAST));
        Shadows.shadowOf(connectivity).setLinkProperties(network, link);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }

    /** Serves the services and runs the main looper until the condition holds; fails after 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long last = System.currentTimeMillis();
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        while (true) {
            serve();
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return;
            if (now > end) throw new AssertionError("The condition did not hold within " + TIMEOUT_MS + " ms");
            Thread.sleep(10);
        }
    }

    /** The system restarts a sticky service: the running instance goes and a new one starts without an intent. */
    public static void restart(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) controller.destroy();
        running.put(type.getName(), Robolectric.buildService(type, null).create().startCommand(Service.START_FLAG_RETRY, ++startId));
    }

    public static void stopAll() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) controller.destroy();
        running.clear();
    }

    private static void serve() {
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                running.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, ++startId);
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            if (intent.getComponent() != null) destroy(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running.keySet())) {
            if (Shadows.shadowOf(running.get(name).get()).isStoppedBySelf()) destroy(name);
        }
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) controller.destroy();
    }
}
