// Stand-in for the Go proxy core behind io.prirofen.core.gramxray, which can't be had here.
// libgojni (stubs/core/jni) hands every native call of Gramxray, Gramxray$proxyProtector and Measurement
// to this class. It checks that configs parse and name their outbounds, keeps the active run and its
// generation, and measures an outbound by timing a TCP connect to its address and port. It carries no
// packets: the TUN descriptor is only kept, never read, written or closed. A test may set refusal to stand for
// a core that refuses every config it is asked to start.
package go.gramxray.stub;

import io.prirofen.core.gramxray.Protector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Core {
    /** Connect samples taken per outbound; the app counts up to two. */
    private static final int SAMPLES = 2;

    /** A started core: its outbounds, the descriptor and protector it was given, and its generation. */
    private static final class Run {
        final long generation;
        final List<JSONObject> outbounds;
        final long fd;
        final Protector protector;
        final boolean bypass;
        String route;

        Run(long generation, List<JSONObject> outbounds, long fd, Protector protector, boolean bypass) {
            this.generation = generation;
            this.outbounds = outbounds;
            this.fd = fd;
            this.protector = protector;
            this.bypass = bypass;
        }
    }

    /** When set, every start fails with this reason, as a core that can't run the config would. */
    public static volatile String refusal;
    private static long generation;
    private static Run active;
    private static int refnums;
    /** Go-side objects by reference number: the measurements made so far. */
    private static final Map<Integer, Probe> objects = new ConcurrentHashMap<>();

    private Core() {
    }

    /** Gramxray's class initializer; the stand-in has nothing to set up. */
    public static void init() {
    }

    public static void initialize() {
    }

    public static void check(String config) throws Exception {
        outbounds(config);
    }

    public static void checkBypass(String config) throws Exception {
        outbounds(config);
    }

    public static void start(String config, long fd, Protector protector) throws Exception {
        begin(config, fd, protector, false);
    }

    /** The bypass config (the physical network's DNS) is not used: the stand-in resolves nothing for the run. */
    public static void startBypass(String config, long fd, Protector protector, String bypassConfig) throws Exception {
        begin(config, fd, protector, true);
    }

    private static synchronized void begin(String config, long fd, Protector protector, boolean bypass) throws Exception {
        if (refusal != null) throw new Exception("config: " + refusal);
        List<JSONObject> outbounds = outbounds(config);
        active = new Run(++generation, outbounds, fd, protector, bypass);
        active.route = outbounds.get(0).optString("tag");
    }

    /** Ends the run. The descriptor belongs to the caller and stays open. */
    public static synchronized void stop() {
        active = null;
    }

    /** The app passes an outbound tag of the active run and that run's generation. */
    public static synchronized void switchRoute(String tag, long generation) throws Exception {
        Run run = current(generation);
        if (find(run, tag) == null) throw new Exception("switchRoute: no outbound tagged \"" + tag + "\"");
        run.route = tag;
    }

    public static String version() {
        return "stand-in core (stubs/core)";
    }

    /**
     * The app reads traffic(true) as the received and traffic(false) as the sent bytes of the run, counted
     * from 0 at each start. The stand-in carries no packets, so both stay 0.
     */
    public static long traffic(boolean received) {
        return 0L;
    }

    public static synchronized long activeGeneration() {
        return active == null ? 0L : active.generation;
    }

    /** A bypass run counts as connected as soon as it has started. */
    public static synchronized boolean bypassConnected() {
        return active != null && active.bypass;
    }

    public static synchronized int newMeasurement() {
        int refnum = ++refnums;
        objects.put(refnum, new Probe());
        return refnum;
    }

    /** Gramxray$proxyProtector stands for a Go-side Protector; the stand-in makes none, so nothing is protected. */
    public static boolean protect(int refnum, long fd) {
        return false;
    }

    /** Measures the outbounds of a JSON array of outbound objects, each by its own tag. */
    public static String run(int refnum, String configBytes, Protector protector, long timeoutMs) throws Exception {
        JSONArray list = parse(configBytes, JSONArray.class);
        List<JSONObject> outbounds = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject outbound = list.optJSONObject(i);
            if (outbound == null) throw new Exception("measurement: entry " + i + " is not an outbound");
            outbounds.add(outbound);
        }
        return objects.get(refnum).measure(outbounds, protector, timeoutMs);
    }

    /** Measures the outbounds of the active run named by a JSON array of tags; unknown tags are left out. */
    public static String runActive(int refnum, String configBytes, long expectedGeneration, long timeoutMs) throws Exception {
        JSONArray tags = parse(configBytes, JSONArray.class);
        List<JSONObject> outbounds = new ArrayList<>();
        Protector protector;
        synchronized (Core.class) {
            Run run = current(expectedGeneration);
            for (int i = 0; i < tags.length(); i++) {
                JSONObject outbound = find(run, tags.optString(i));
                if (outbound != null) outbounds.add(outbound);
            }
            protector = run.protector;
        }
        return objects.get(refnum).measure(outbounds, protector, timeoutMs);
    }

    public static void cancel(int refnum) {
        objects.get(refnum).cancel();
    }

    /** The descriptor of a channel's socket, or -1 where this JDK keeps it under another name. */
    private static native int descriptor(SocketChannel channel);

    private static Run current(long generation) throws Exception {
        if (active == null || active.generation != generation) {
            throw new Exception("generation " + generation + " is not the active run");
        }
        return active;
    }

    private static JSONObject find(Run run, String tag) {
        for (JSONObject outbound : run.outbounds) {
            if (outbound.optString("tag").equals(tag)) return outbound;
        }
        return null;
    }

    /** The outbounds of a config; it must be a JSON object whose "outbounds" holds at least one object. */
    private static List<JSONObject> outbounds(String config) throws Exception {
        JSONArray list = parse(config, JSONObject.class).optJSONArray("outbounds");
        if (list == null || list.length() == 0) throw new Exception("config: no outbound");
        List<JSONObject> outbounds = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject outbound = list.optJSONObject(i);
            if (outbound == null) throw new Exception("config: outbound " + i + " is not an object");
            outbounds.add(outbound);
        }
        return outbounds;
    }

    private static <T> T parse(String json, Class<T> type) throws Exception {
        try {
            return type.cast(type == JSONArray.class ? new JSONArray(json) : new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            throw new Exception("config: " + e.getMessage());
        }
    }

    /**
     * The server of an Xray outbound: settings.vnext[0] (VLESS, VMess), settings.servers[0] (Trojan,
     * Shadowsocks, SOCKS, HTTP) or settings itself; null for one that has none, such as dns or freedom.
     */
    private static InetSocketAddress endpoint(JSONObject outbound) {
        JSONObject settings = outbound.optJSONObject("settings");
        if (settings == null) return null;
        JSONObject server = settings;
        for (String key : new String[] {"vnext", "servers"}) {
            JSONArray servers = settings.optJSONArray(key);
            if (servers != null && servers.optJSONObject(0) != null) server = servers.optJSONObject(0);
        }
        String address = server.optString("address");
        int port = server.optInt("port");
        if (address.isEmpty() || port <= 0 || port > 0xffff) return null;
        return InetSocketAddress.createUnresolved(address, port);
    }

    /** One Measurement: times connects on threads of its own until the budget ends or it is cancelled. */
    private static final class Probe {
        private final Set<SocketChannel> open = ConcurrentHashMap.newKeySet();
        private boolean cancelled;
        private int pending;

        String measure(List<JSONObject> outbounds, Protector protector, long timeoutMs) throws Exception {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            long[] latency = new long[outbounds.size()];
            int[] samples = new int[outbounds.size()];
            synchronized (this) {
                if (cancelled) throw new Exception("measurement cancelled");
                pending = outbounds.size();
            }
            for (int i = 0; i < outbounds.size(); i++) {
                int index = i;
                InetSocketAddress endpoint = endpoint(outbounds.get(i));
                Thread thread = new Thread(() -> {
                    try {
                        if (endpoint != null) sample(endpoint, protector, deadline, latency, samples, index);
                    } finally {
                        synchronized (this) {
                            pending--;
                            notifyAll();
                        }
                    }
                }, "stand-in measurement");
                thread.setDaemon(true);
                thread.start();
            }
            JSONArray result = new JSONArray();
            synchronized (this) {
                long left;
                while (!cancelled && pending > 0 && (left = deadline - System.nanoTime()) > 0) {
                    wait(left / 1_000_000L + 1);
                }
                if (cancelled) throw new Exception("measurement cancelled");
                for (int i = 0; i < outbounds.size(); i++) {
                    // Whole milliseconds of the mean connect, at least 1, as the app counts a value > 0 as reachable.
                    long mean = samples[i] == 0 ? -1L : Math.max(1L, latency[i] / samples[i] / 1_000_000L);
                    result.put(new JSONObject()
                        .put("tag", outbounds.get(i).optString("tag"))
                        .put("latency_ms", mean)
                        .put("samples", samples[i]));
                }
            }
            closeAll();
            return result.toString();
        }

        /** Connects SAMPLES times, each on a new socket handed to the protector first; a refused socket is not probed. */
        private void sample(InetSocketAddress endpoint, Protector protector, long deadline, long[] latency, int[] samples, int index) {
            for (int n = 0; n < SAMPLES; n++) {
                SocketChannel channel;
                try {
                    channel = SocketChannel.open();
                } catch (IOException e) {
                    return;
                }
                open.add(channel);
                try {
                    synchronized (this) {
                        if (cancelled) return;
                    }
                    if (!protector.protect(descriptor(channel))) return;
                    InetSocketAddress address = new InetSocketAddress(endpoint.getHostString(), endpoint.getPort());
                    long left = (deadline - System.nanoTime()) / 1_000_000L;
                    if (address.isUnresolved() || left <= 0) return;
                    long started = System.nanoTime();
                    channel.socket().connect(address, (int) Math.min(left, Integer.MAX_VALUE));
                    long elapsed = System.nanoTime() - started;
                    synchronized (this) {
                        latency[index] += elapsed;
                        samples[index]++;
                    }
                } catch (IOException e) {
                    return;
                } finally {
                    open.remove(channel);
                    close(channel);
                }
            }
        }

        /** Ends a run in flight: it throws at once, and its open sockets are closed. */
        void cancel() {
            synchronized (this) {
                cancelled = true;
                notifyAll();
            }
            closeAll();
        }

        private void closeAll() {
            open.forEach(Probe::close);
        }

        private static void close(SocketChannel channel) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
