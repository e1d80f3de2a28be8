package io.prirofen.core.gramxray;

import go.Seq;

/**
 * Backend core functions
 */
public abstract class Gramxray {

    /**
     * Only static members are used, so instances are never created.
     */
    private Gramxray() {
    } // uninstantiable
    /**
     * Initialize sets up Gramxray-core.
     *
     * @throws Exception error message.
     */
    public static native void initialize() throws Exception;

    /**
     * check determines if Gramxray config is correct or not
     *
     * @param config JSON string contains all Gramxray configurations
     *
     * @throws Exception error message
     */
    public static native void check(String config) throws Exception;

    /**
     * start runs Gramxray proxy on the given file descriptor.
     *
     * @param config   JSON string contains all Gramxray configurations
     * @param fd       Android VpnService file descriptor.
     * @param protector VpnService callback class providing the protect() API.
     *
     * @throws Exception error message.
     */
    public static native void start(String config, long fd, Protector protector) throws Exception;
    /**
     * Starts the proxy together with a separate bypass configuration.
     */
    public static native void startBypass(String config, long fd, Protector protector, String bypassConfig) throws Exception;

    public static native void checkBypass(String config) throws Exception;
    /** stop stops the current running proxy. */
    public static native void stop() throws Exception;

    public static native void switchRoute(String tag, long generation) throws Exception;

    public static native String version();

    public static native long traffic(boolean received);

    /**
     * newMeasurement allocates a network measurement helper.
     */
    public static native Measurement newMeasurement();

    /**
     * activeGeneration returns the currently installed active-run generation.
     */
    public static native long activeGeneration();

    /**
     * bypassConnected reports whether a bypass backend is connected.
     */
    public static native boolean bypassConnected();
    private static final class proxyProtector implements Seq.Proxy, Protector
    {
        private final int refnum;

        /**
         * Counts one more reference to refnum each time it is handed across, then returns the same
         * number.
         */
        @Override public final int incRefnum()
        {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this wrapper with Seq, so the reference behind refnum stays tracked while Java
         * holds the object.
         */
        proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }


        /**
         * Implemented natively; the call goes to the Protector identified by refnum.
         */
        @Override public native boolean protect(long fd);

    }

    /**
     * Empty on purpose: calling it only forces this class's static initializer, so Seq and _init
     * are set up.
     */
    public static void touch() {}

    private static native void _init();

    static {
        // Seq.touch() forces Seq's class initialization first, so it has finished before _init
        // runs.
        Seq.touch();
        _init();
    }
}
