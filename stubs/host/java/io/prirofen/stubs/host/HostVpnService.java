// Stand-in for the device's socket protection under Robolectric, the app's Android host here, whose
// VpnService.protect(int) reaches no network stack and answers false. As on a device, protecting a descriptor
// succeeds when it is an open socket of this process and fails otherwise; the socket then simply keeps using
// the JVM's own stack. Extends Robolectric's ShadowVpnService (prepare, setPrepareResult). Listed in
// robolectric.properties.
package io.prirofen.stubs.host;

import android.net.VpnService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        try {
            return socket >= 0 && Files.readSymbolicLink(Paths.get("/proc/self/fd/" + socket)).toString().startsWith("socket:");
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
