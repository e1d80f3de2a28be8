// Stand-in servers' Java API, the one that tests and the start runner use to seed and steer them. It takes
// and returns JDK types only, because StandInServers.shared() hands it out across class loaders (the
// Robolectric sandboxes load their own copy of these classes) through the JVM's platform MBean server.
package io.prirofen.stubs.servers;

import java.util.List;

public interface StandInServersMBean {
    /** Binds the one HTTPS server of all stand-in hosts; does nothing when it already runs. */
    void start();

    void stop();

    /** Forgets every account, device, session, sign-in, invitation, server, plan and release. */
    void reset();

    /**
     * The status that the connectivity check answers: 204 (the default, and again after reset()) when the
     * internet is reached, another one (e.g. a captive portal's 302) when it is not.
     */
    void setConnectivityCheckStatus(int status);

    /** Lifetimes of access tokens, sessions, device access and sign-in requests for what is issued next. */
    void setLifetimes(long accessSeconds, long sessionSeconds, long deviceAccessSeconds, long loginSeconds);

    /**
     * Adds an account and returns its id. The status is the subscription's ("active", "inactive", ...);
     * an active one needs an ISO expiry, after which it reads as expired.
     */
    String addAccount(String displayName, String subscriptionStatus, String subscriptionExpiresAt, int deviceLimit);

    /** Sets an account's subscription; planId (or null) names the plan that /me reports while it is active. */
    void setSubscription(String accountId, String status, String expiresAt, String planId);

    /** Ids of the account's devices that are not revoked. */
    List<String> devices(String accountId);

    void revokeDevice(String deviceId);

    /** Makes a one-use invitation to the account and returns its link. */
    String createInvitation(String accountId);

    /** Ids of sign-in requests that wait for the browser step. */
    List<String> pendingLogins();

    /** The browser step: the account approves the sign-in request (for a renewal, the device's own account). */
    void approveLogin(String requestId, String accountId);

    /**
     * Adds a ready server. protocols: comma-separated wire names (vless, xhttp, hysteria2, bypass-v1);
     * the profile's outbounds point at the stand-ins' address and port.
     */
    void addServer(String id, String name, String country, String city, String protocols, int port);

    /** status: ready, preparing or unavailable; reason: null or e.g. "capacity". */
    void setServerStatus(String serverId, String status, String reason);

    /** A load measured now, valid for 20 s; a negative percent drops it. */
    void setServerLoad(String serverId, int percent);

    /** Adds an active plan to the catalogue and returns its id. priceMode: manual or auto. */
    String addPlan(String slug, String name, long priceRubMinor, int durationDays, int deviceLimit,
                   int baseMonths, int discountPercent, String priceMode, boolean base);

    /** Publishes a release; each APK is served for every ABI whose lib/ABI/libgojni.so it carries. */
    void publishRelease(long versionCode, String versionName, int minSdk, String notes, String[] apkPaths);

    /**
     * Makes the release faulty: its APK addresses serve this file while the manifest still announces the
     * published APKs' sizes and SHA-256; null serves the published APKs again.
     */
    void serveInstead(String apkPath);

    void withdrawRelease();
}
