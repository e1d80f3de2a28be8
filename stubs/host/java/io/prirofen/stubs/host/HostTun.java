// Stand-in for the device's TUN interface under Robolectric, the app's Android host here, which has none
// (there VpnService.Builder.establish() yields null). establish() hands out the descriptor of a temporary file
// in place of the TUN device and records what the builder was given (session, addresses, routes, DNS servers,
// disallowed apps) for the tests to read. As on a device it yields null while the app holds no VPN permission,
// and an allowed or disallowed app must be installed (the device asks the package service, which Robolectric
// does not run; here the app's package manager answers).
// While the descriptor is open, HostConnectivity shows a VPN network as the active one. Listed in
// robolectric.properties.
package io.prirofen.stubs.host;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class HostTun {
    /** The last interface established, and the application (one per test) it belongs to. */
    private static volatile Interface last;

    @RealObject private VpnService.Builder builder;

    /** An established interface as the builder described it. */
    public static final class Interface {
        public final String session;
        public final int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers;
        public final List<String> disallowedApplications;
        final ParcelFileDescriptor descriptor;
        final Application application;

        Interface(VpnConfig config, List<LinkAddress> addresses, List<RouteInfo> routes, ParcelFileDescriptor descriptor) {
            session = config.session;
            mtu = config.mtu;
            for (LinkAddress address : addresses) this.addresses.add(address.toString());
            for (RouteInfo route : routes) this.routes.add(route.getDestination().toString());
            dnsServers = copy(config.dnsServers);
            disallowedApplications = copy(config.disallowedApplications);
            this.descriptor = descriptor;
            application = RuntimeEnvironment.getApplication();
        }

        /** Open until the app closes its descriptor. */
        boolean open() {
            return application == RuntimeEnvironment.getApplication() && descriptor.getFileDescriptor().valid();
        }

        private static List<String> copy(List<String> values) {
            return values == null ? Collections.emptyList() : new ArrayList<>(values);
        }
    }

    /** The interface that is up now, or null. */
    public static Interface established() {
        Interface current = last;
        return current != null && current.open() ? current : null;
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        if (VpnService.prepare(service) != null) return null;
        try {
            File device = File.createTempFile("tun", null, service.getCacheDir());
            device.deleteOnExit();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            last = new Interface(ReflectionHelpers.getField(builder, "mConfig"), ReflectionHelpers.getField(builder, "mAddresses"),
                ReflectionHelpers.getField(builder, "mRoutes"), descriptor);
            return descriptor;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
