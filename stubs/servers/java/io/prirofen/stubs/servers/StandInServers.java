// Stand-in servers for the hosts that the app talks to and that can't be had here: one HTTPS server on the
// address that the build's hosts file gives those names (127.0.0.1), port 443, with the build's certificate
// for all of them. control.example and portal.example go to ControlService, service.example to
// PlanCatalogue, updates.example and app-updates.example to ReleaseService, and connectivitycheck.gstatic.com
// answers the app's check of the tunnel as that check does: 204 and no body at /generate_204.
// One instance per JVM: shared() registers it with the platform MBean server, which every class loader
// (Robolectric's sandboxes included) reaches, and hands out a proxy of StandInServersMBean.
package io.prirofen.stubs.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers implements StandInServersMBean {
    static final String PASSWORD = "standins";
    private static final String NAME = "io.prirofen.stubs:type=StandInServers";

    private final PlanCatalogue plans = new PlanCatalogue();
    private final ControlService control = new ControlService(plans);
    private final ReleaseService releases = new ReleaseService();
    private HttpsServer server;
    private ExecutorService executor;
    private volatile int connectivityCheckStatus = 204;

    /** The JVM's one stand-in, started. */
    public static StandInServersMBean shared() {
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(NAME);
            if (!beans.isRegistered(name)) {
                try {
                    beans.registerMBean(new StandardMBean(new StandInServers(), StandInServersMBean.class), name);
                } catch (InstanceAlreadyExistsException registeredMeanwhile) {
                    // Another class loader's copy won; its instance is the shared one.
                }
            }
            StandInServersMBean shared = JMX.newMBeanProxy(beans, name, StandInServersMBean.class);
            shared.start();
            return shared;
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The build's stand-in files: the standins.dir property, else the folder of the trust store. */
    public static Path directory() {
        String dir = System.getProperty("standins.dir");
        if (dir != null) return Paths.get(dir);
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) throw new IllegalStateException("Neither standins.dir nor javax.net.ssl.trustStore is set");
        return Paths.get(trustStore).toAbsolutePath().getParent();
    }

    /** The update APKs that the build made, one per ABI. */
    public static String[] builtApks() {
        try (Stream<Path> files = Files.list(directory().resolve("release"))) {
            return files.filter(file -> file.toString().endsWith(".apk")).sorted().map(Path::toString).toArray(String[]::new);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long builtVersionCode() {
        return Long.parseLong(built().getProperty("versionCode"));
    }

    public static String builtVersionName() {
        return built().getProperty("versionName");
    }

    /** The app's resource APK with lib/ABI/libgojni.so added, to stand for the installed base APK. */
    public static String installedApk() {
        return directory().resolve("installed.apk").toString();
    }

    /** The DER certificate that the built APKs are signed with. */
    public static byte[] signerCertificate() {
        try {
            return Files.readAllBytes(directory().resolve("signer.der"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties built() {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(directory().resolve("release/release.properties"))) {
            properties.load(input);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    @Override
    public synchronized void start() {
        if (server != null) return;
        try {
            Path dir = directory();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(dir.resolve("server.p12"))) {
                keys.load(input, PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            String address = address(dir);
            control.serverAddress = address;
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in-servers");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            https.start();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in servers failed to start: " + e, e);
        }
    }

    /** The address that the build's hosts file gives control.example. */
    private static String address(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            List<String> fields = List.of(line.trim().split("\\s+"));
            if (fields.contains("control.example")) return fields.get(0);
        }
        throw new IOException("control.example is not in the hosts file");
    }

    @Override
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    @Override
    public void reset() {
        control.reset();
        plans.reset();
        releases.withdraw();
        connectivityCheckStatus = 204;
    }

    @Override
    public void setConnectivityCheckStatus(int status) {
        connectivityCheckStatus = status;
    }

    @Override
    public void setLifetimes(long accessSeconds, long sessionSeconds, long deviceAccessSeconds, long loginSeconds) {
        control.setLifetimes(accessSeconds, sessionSeconds, deviceAccessSeconds, loginSeconds);
    }

    @Override
    public String addAccount(String displayName, String subscriptionStatus, String subscriptionExpiresAt, int deviceLimit) {
        return control.addAccount(displayName, subscriptionStatus, subscriptionExpiresAt, deviceLimit);
    }

    @Override
    public void setSubscription(String accountId, String status, String expiresAt, String planId) {
        control.setSubscription(accountId, status, expiresAt, planId);
    }

    @Override
    public List<String> devices(String accountId) {
        return control.devices(accountId);
    }

    @Override
    public void revokeDevice(String deviceId) {
        control.revokeDevice(deviceId);
    }

    @Override
    public String createInvitation(String accountId) {
        return control.createInvitation(accountId);
    }

    @Override
    public List<String> pendingLogins() {
        return control.pendingLogins();
    }

    @Override
    public void approveLogin(String requestId, String accountId) {
        control.approveLogin(requestId, accountId);
    }

    @Override
    public void addServer(String id, String name, String country, String city, String protocols, int port) {
        control.addServer(id, name, country, city, protocols, port);
    }

    @Override
    public void setServerStatus(String serverId, String status, String reason) {
        control.setServerStatus(serverId, status, reason);
    }

    @Override
    public void setServerLoad(String serverId, int percent) {
        control.setServerLoad(serverId, percent);
    }

    @Override
    public String addPlan(String slug, String name, long priceRubMinor, int durationDays, int deviceLimit,
                          int baseMonths, int discountPercent, String priceMode, boolean base) {
        return plans.addPlan(slug, name, priceRubMinor, durationDays, deviceLimit, baseMonths, discountPercent, priceMode, base);
    }

    @Override
    public void publishRelease(long versionCode, String versionName, int minSdk, String notes, String[] apkPaths) {
        releases.publish(versionCode, versionName, minSdk, notes, apkPaths);
    }

    @Override
    public void serveInstead(String apkPath) {
        releases.serveInstead(apkPath);
    }

    @Override
    public void withdrawRelease() {
        releases.withdraw();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try (InputStream input = exchange.getRequestBody()) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Headers headers = exchange.getRequestHeaders();
            byte[] body = input.readAllBytes();
            switch (host) {
                case "control.example": response = control.api(method, path, headers, body); break;
                case "portal.example": response = control.portal(method, path, body); break;
                case "service.example": response = plans.handle(method, path); break;
                case "updates.example":
                case "app-updates.example": response = releases.handle(host, method, path); break;
                case "connectivitycheck.gstatic.com": response = connectivityCheck(method, path); break;
                default: response = Response.error(404, "not_found", "Unknown host " + host);
            }
        } catch (RuntimeException e) {
            response = Response.error(500, "internal", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response.body);
        }
    }

    private Response connectivityCheck(String method, String path) {
        if (!method.equals("GET") || !path.equals("/generate_204")) return Response.error(404, "not_found", "Unknown path " + path);
        // Unlike the public connectivity check, which answers 204 when reached, this stub answers
        // whatever status setConnectivityCheckStatus last set; the status is 204 at start and
        // again after reset().
        return new Response(connectivityCheckStatus, "text/plain", new byte[0]);
    }

    /** An HTTP answer: status, content type and body. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The envelope {"data": …} that the app's clients read on success. */
        static Response data(Object value) {
            return json(200, Json.map("data", value));
        }

        /** The envelope {"error": {code, message}} that the app's clients read on failure. */
        static Response error(int status, String code, String message) {
            return json(status, Json.map("error", Json.map("code", code, "message", message)));
        }
    }
}
