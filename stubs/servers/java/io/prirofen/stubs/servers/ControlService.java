// Stand-in for the account and control API (https://control.example/api/app/...) and for the browser step of
// sign-in on portal.example. It keeps accounts, devices, sessions, sign-in requests, invitations, servers and
// checkouts, and answers each request from what it was sent and what it holds, with the error codes that
// the app handles. Purchases stay unpaid: nothing here changes a subscription, which comes only from the
// data that a test or the start runner seeds.
package io.prirofen.stubs.servers;

import com.sun.net.httpserver.Headers;
import io.prirofen.stubs.servers.StandInServers.Response;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

final class ControlService {
    private static final String API = "/api/app";
    private static final String PORTAL_CONNECT = "/account/connect/";
    private static final Duration CHECKOUT_LIFETIME = Duration.ofMinutes(15);
    private static final Duration INVITATION_LIFETIME = Duration.ofDays(7);
    private static final Duration LOAD_VALIDITY = Duration.ofSeconds(20);
    private static final Set<String> ENDPOINTS = Set.of("/login/start", "/login/poll", "/session/refresh", "/me",
        "/device/config", "/devices/activate", "/enroll", "/purchase/start", "/logout");
    private static final Set<String> PROTOCOLS = Set.of("vless", "xhttp", "hysteria2", "bypass-v1");
    private static final Set<String> SERVER_STATUSES = Set.of("ready", "preparing", "unavailable");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PlanCatalogue plans;
    /** Where the servers' profiles point: the stand-ins' own address, which StandInServers sets on start. */
    volatile String serverAddress = "127.0.0.1";
    private Duration accessLifetime = Duration.ofMinutes(15);
    private Duration sessionLifetime = Duration.ofDays(30);
    private Duration deviceLifetime = Duration.ofDays(30);
    private Duration loginLifetime = Duration.ofMinutes(10);

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Device> devicesByToken = new HashMap<>();
    private final Map<String, Session> sessionsByAccess = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, Login> logins = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final List<Checkout> checkouts = new ArrayList<>();

    ControlService(PlanCatalogue plans) {
        this.plans = plans;
    }

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        String displayName;
        String status;
        Instant expiresAt;
        int deviceLimit;
        String planId;
    }

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        String token;
        String accountId;
        String mode;
        String installation;
        String label;
        String platform;
        Instant accessExpiresAt;
        boolean revoked;
    }

    private static final class Session {
        String accountId;
        String installation;
        String accessToken;
        Instant accessExpiresAt;
        String refreshToken;
        Instant expiresAt;
        String previousRefreshToken;
        String lastRefreshRequest;
        Map<String, Object> lastRefreshReply;
        boolean revoked;
    }

    private static final class Login {
        final String id = UUID.randomUUID().toString();
        final String pollSecret = token();
        String installation;
        String label;
        String purpose;
        String deviceId;
        Instant expiresAt;
        String approvedBy;
        boolean consumed;
        boolean superseded;
    }

    private static final class Invitation {
        final String token = token();
        String accountId;
        Instant expiresAt;
        boolean used;
    }

    private static final class Server {
        String id;
        String name;
        String country;
        String city;
        List<String> protocols;
        int port;
        String status = "ready";
        String reason;
        Integer loadPercent;
        Instant loadMeasuredAt;
    }

    /** A checkout that was started; it stays unpaid. */
    private static final class Checkout {
        String context;
        String accountId;
        String planId;
        Instant expiresAt;
    }

    /** An answer with one of the error codes that the app tells apart. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---- The Java API's part ----

    synchronized void reset() {
        accounts.clear();
        devices.clear();
        devicesByToken.clear();
        sessionsByAccess.clear();
        sessionsByRefresh.clear();
        logins.clear();
        invitations.clear();
        servers.clear();
        checkouts.clear();
    }

    synchronized void setLifetimes(long accessSeconds, long sessionSeconds, long deviceAccessSeconds, long loginSeconds) {
        accessLifetime = Duration.ofSeconds(accessSeconds);
        sessionLifetime = Duration.ofSeconds(sessionSeconds);
        deviceLifetime = Duration.ofSeconds(deviceAccessSeconds);
        loginLifetime = Duration.ofSeconds(loginSeconds);
    }

    synchronized String addAccount(String displayName, String status, String expiresAt, int deviceLimit) {
        Account account = new Account();
        account.displayName = displayName;
        account.deviceLimit = deviceLimit;
        subscribe(account, status, expiresAt, null);
        accounts.put(account.id, account);
        return account.id;
    }

    synchronized void setSubscription(String accountId, String status, String expiresAt, String planId) {
        subscribe(account(accountId), status, expiresAt, planId);
    }

    private void subscribe(Account account, String status, String expiresAt, String planId) {
        if ("active".equals(status) && expiresAt == null) throw new IllegalArgumentException("An active subscription needs an expiry");
        if (planId != null && plans.plan(planId) == null) throw new IllegalArgumentException("No plan " + planId);
        account.status = status;
        account.expiresAt = expiresAt == null ? null : Instant.parse(expiresAt);
        account.planId = planId;
    }

    synchronized List<String> devices(String accountId) {
        return devicesOf(account(accountId)).stream().map(device -> device.id).collect(Collectors.toList());
    }

    synchronized void revokeDevice(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) throw new IllegalArgumentException("No device " + deviceId);
        revoke(device);
    }

    synchronized String createInvitation(String accountId) {
        Invitation invitation = new Invitation();
        invitation.accountId = account(accountId).id;
        invitation.expiresAt = now().plus(INVITATION_LIFETIME);
        invitations.put(invitation.token, invitation);
        return "https://access-portal.example/connect/#invite=" + invitation.token;
    }

    synchronized List<String> pendingLogins() {
        Instant now = now();
        return logins.values().stream()
            .filter(login -> login.approvedBy == null && !login.consumed && !login.superseded && now.isBefore(login.expiresAt))
            .map(login -> login.id)
            .collect(Collectors.toList());
    }

    synchronized void approveLogin(String requestId, String accountId) {
        Login login = logins.get(requestId);
        if (login == null) throw new IllegalArgumentException("No sign-in request " + requestId);
        if (login.approvedBy != null || login.consumed || login.superseded || !now().isBefore(login.expiresAt)) {
            throw new IllegalStateException("Sign-in request " + requestId + " no longer waits for approval");
        }
        Account account = account(accountId);
        if (login.deviceId != null && !devices.get(login.deviceId).accountId.equals(account.id)) {
            throw new IllegalArgumentException("The device of request " + requestId + " belongs to another account");
        }
        login.approvedBy = account.id;
    }

    synchronized void addServer(String id, String name, String country, String city, String protocols, int port) {
        Server server = new Server();
        server.id = id;
        server.name = name;
        server.country = country;
        server.city = city;
        server.protocols = Arrays.stream(protocols.split(",")).map(String::trim).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        if (!PROTOCOLS.containsAll(server.protocols)) throw new IllegalArgumentException("Protocols: " + PROTOCOLS);
        server.port = port;
        servers.put(id, server);
    }

    synchronized void setServerStatus(String serverId, String status, String reason) {
        if (!SERVER_STATUSES.contains(status)) throw new IllegalArgumentException("Status: " + SERVER_STATUSES);
        Server server = server(serverId);
        server.status = status;
        server.reason = reason;
    }

    synchronized void setServerLoad(String serverId, int percent) {
        Server server = server(serverId);
        server.loadPercent = percent < 0 ? null : percent;
        server.loadMeasuredAt = percent < 0 ? null : now();
    }

    private Account account(String accountId) {
        Account account = accounts.get(accountId);
        if (account == null) throw new IllegalArgumentException("No account " + accountId);
        return account;
    }

    private Server server(String serverId) {
        Server server = servers.get(serverId);
        if (server == null) throw new IllegalArgumentException("No server " + serverId);
        return server;
    }

    // ---- portal.example: the browser step ----

    /** POST /account/connect/{request_id} with {"account_id": …} approves a sign-in, as the page would. */
    synchronized Response portal(String method, String path, byte[] body) {
        if (!path.startsWith(PORTAL_CONNECT)) return Response.error(404, "not_found", "Неизвестная страница.");
        if (!method.equals("POST")) return Response.error(405, "method_not_allowed", "Нужен POST.");
        String requestId = path.substring(PORTAL_CONNECT.length());
        try {
            approveLogin(requestId, text(json(body), "account_id"));
            return Response.data(Json.map("request_id", requestId, "status", "approved"));
        } catch (ApiError e) {
            return Response.error(e.status, e.code, e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException e) {
            return Response.error(409, "not_approvable", e.getMessage());
        }
    }

    // ---- control.example ----

    synchronized Response api(String method, String path, Headers headers, byte[] body) {
        try {
            String endpoint = path.startsWith(API + "/") ? path.substring(API.length()) : "";
            if (!ENDPOINTS.contains(endpoint)) throw new ApiError(404, "not_found", "Неизвестный запрос.");
            boolean get = endpoint.equals("/me") || endpoint.equals("/device/config");
            if (!method.equals(get ? "GET" : "POST")) throw new ApiError(405, "method_not_allowed", "Неподдерживаемый метод.");
            Map<String, Object> request = get ? null : json(body);
            switch (endpoint) {
                case "/login/start": return Response.data(loginStart(request));
                case "/login/poll": return Response.data(loginPoll(request));
                case "/session/refresh": return Response.data(refresh(request));
                case "/me": return Response.data(me(accountSession(headers)));
                case "/device/config": return Response.data(deviceConfig(deviceOf(headers), headers));
                case "/devices/activate": return Response.data(activate(accountSession(headers), request));
                case "/enroll": return Response.data(enroll(request));
                case "/purchase/start": return Response.data(purchase(accountSession(headers), request));
                default: return Response.data(logout(headers));
            }
        } catch (ApiError e) {
            return Response.error(e.status, e.code, e.getMessage());
        }
    }

    private Map<String, Object> loginStart(Map<String, Object> request) {
        Login login = new Login();
        login.installation = text(request, "installation");
        login.label = request.get("label") instanceof String ? (String) request.get("label") : "";
        login.purpose = "login";
        Object renewal = request.get("renewal");
        if (renewal != null) {
            if (!(renewal instanceof Map)) throw invalid();
            @SuppressWarnings("unchecked") Map<String, Object> asked = (Map<String, Object>) renewal;
            String mode = text(asked, "mode");
            Device device = devices.get(text(asked, "device_id"));
            if (device == null || device.revoked || !accounts.containsKey(device.accountId)) throw accessRevoked();
            if (!device.mode.equals(mode)) throw invalid();
            // A newer confirmation for the same device supersedes the ones still waiting.
            for (Login other : logins.values()) {
                if (device.id.equals(other.deviceId) && !other.consumed) other.superseded = true;
            }
            login.deviceId = device.id;
            login.purpose = "renew_" + mode;
        }
        login.expiresAt = now().plus(loginLifetime);
        logins.put(login.id, login);
        return Json.map(
            "request_id", login.id,
            "approval_url", "https://portal.example/account/#connect/" + login.id,
            "expires_at", login.expiresAt.toString(),
            "poll_secret", login.pollSecret,
            "purpose", login.purpose);
    }

    private Map<String, Object> loginPoll(Map<String, Object> request) {
        Login login = logins.get(text(request, "request_id"));
        if (login == null || !login.pollSecret.equals(text(request, "poll_secret"))) {
            throw new ApiError(401, "unauthorized", "Запрос входа не найден. Начните вход снова.");
        }
        if (!login.installation.equals(text(request, "installation"))) {
            throw new ApiError(403, "invalid_installation", "Вход начат на другом устройстве.");
        }
        if (login.consumed) throw new ApiError(409, "login_consumed", "Этот вход уже выполнен.");
        if (login.superseded) throw new ApiError(409, "renewal_superseded", "Начато новое подтверждение доступа.");
        Device device = login.deviceId == null ? null : devices.get(login.deviceId);
        if (device != null && device.revoked) throw accessRevoked();
        if (login.approvedBy == null) {
            if (!now().isBefore(login.expiresAt)) throw new ApiError(410, "login_expired", "Время входа истекло. Начните снова.");
            return Json.map("status", "pending", "expires_at", login.expiresAt.toString());
        }
        login.consumed = true;
        Map<String, Object> reply = Json.map("status", "approved", "purpose", login.purpose);
        if (!login.purpose.equals("renew_device")) {
            Session session = openSession(login.approvedBy, login.installation);
            reply.putAll(tokens(session));
        }
        if (device != null) {
            issueDeviceToken(device);
            reply.putAll(deviceGrant(device));
        }
        return reply;
    }

    private Map<String, Object> refresh(Map<String, Object> request) {
        String token = text(request, "refresh_token");
        String requestId = text(request, "request_id");
        Session session = sessionsByRefresh.get(token);
        if (session == null || session.revoked) throw unauthorized();
        if (!token.equals(session.refreshToken)) {
            // A retry of the refresh whose answer got lost gets that answer again; any other use of an
            // old refresh token means it leaked, and the session ends.
            if (token.equals(session.previousRefreshToken) && requestId.equals(session.lastRefreshRequest)) {
                return session.lastRefreshReply;
            }
            end(session);
            throw new ApiError(401, "refresh_reused", "Вход на этом устройстве завершён. Войдите снова.");
        }
        if (!now().isBefore(session.expiresAt)) throw sessionExpired();
        sessionsByAccess.remove(session.accessToken);
        session.previousRefreshToken = token;
        issueTokens(session);
        session.lastRefreshRequest = requestId;
        session.lastRefreshReply = tokens(session);
        return session.lastRefreshReply;
    }

    private Map<String, Object> me(Session session) {
        Account account = accounts.get(session.accountId);
        String status = status(account);
        Map<String, Object> reply = Json.map("account", Json.map(
            "id", account.id,
            "display_name", account.displayName,
            "devices_count", (long) devicesOf(account).size(),
            "subscription", Json.map(
                "device_limit", (long) account.deviceLimit,
                "status", status,
                "expires_at", account.expiresAt == null ? Json.NULL : account.expiresAt.toString())));
        if (status.equals("active") && account.planId != null) {
            reply.put("active_plan", plans.terms(account.planId));
        }
        return reply;
    }

    private Map<String, Object> deviceConfig(Device device, Headers headers) {
        Account account = accounts.get(device.accountId);
        if (!status(account).equals("active")) throw subscriptionInactive();
        Set<String> capabilities = Arrays.stream(String.valueOf(headers.getFirst("X-Gram-Capabilities")).split(","))
            .map(String::trim).collect(Collectors.toSet());
        List<Object> configs = new ArrayList<>();
        List<Object> availability = new ArrayList<>();
        Instant now = now();
        for (Server server : servers.values()) {
            // bypass-v1 goes only to a client that says it can run it.
            List<Object> protocols = server.protocols.stream()
                .filter(protocol -> !protocol.equals("bypass-v1") || capabilities.contains("bypass-v1"))
                .collect(Collectors.toList());
            availability.add(Json.map(
                "id", server.id,
                "status", server.status,
                "name", server.name,
                "country", server.country,
                "city", server.city,
                "protocols", protocols,
                "reason", server.reason));
            if (!server.status.equals("ready")) continue;
            Map<String, Object> config = Json.map("id", server.id, "profile", profile(server, protocols, device));
            if (server.loadPercent != null && now.isBefore(server.loadMeasuredAt.plus(LOAD_VALIDITY))) {
                config.put("selection", Json.map(
                    "load_percent", (long) server.loadPercent,
                    "load_measured_at", server.loadMeasuredAt.toString(),
                    "load_valid_until", server.loadMeasuredAt.plus(LOAD_VALIDITY).toString()));
            }
            configs.add(config);
        }
        return Json.map(
            "expires_at", account.expiresAt.toString(),
            "device_access_expires_at", device.accessExpiresAt.toString(),
            "status", configs.isEmpty() ? "preparing" : "ready",
            "servers", configs,
            "availability", availability);
    }

    /**
     * The server's Xray profile for this device: one outbound per protocol, tagged with its wire name,
     * each pointing at the stand-ins' address and the server's port, with credentials bound to the device.
     */
    private Map<String, Object> profile(Server server, List<Object> protocols, Device device) {
        String user = UUID.nameUUIDFromBytes((device.id + "/" + server.id).getBytes(StandardCharsets.UTF_8)).toString();
        List<Object> outbounds = new ArrayList<>();
        for (Object protocol : protocols) {
            switch ((String) protocol) {
                case "vless":
                    outbounds.add(Json.map("tag", "vless", "protocol", "vless",
                        "settings", vnext(server, Json.map("id", user, "encryption", "none")),
                        "streamSettings", Json.map("network", "tcp", "security", "none")));
                    break;
                case "xhttp":
                    outbounds.add(Json.map("tag", "xhttp", "protocol", "vless",
                        "settings", vnext(server, Json.map("id", user, "encryption", "none")),
                        "streamSettings", Json.map("network", "xhttp", "security", "none",
                            "xhttpSettings", Json.map("path", "/" + server.id))));
                    break;
                case "hysteria2":
                    outbounds.add(Json.map("tag", "hysteria2", "protocol", "hysteria2",
                        "settings", Json.map("servers", List.of(Json.map(
                            "address", serverAddress, "port", (long) server.port, "password", user.replace("-", ""))))));
                    break;
                case "bypass-v1":
                    outbounds.add(Json.map("tag", "bypass-v1", "protocol", "freedom",
                        "settings", Json.map("domainStrategy", "UseIP",
                            "fragment", Json.map("packets", "tlshello", "length", "100-200", "interval", "10-20"))));
                    break;
                default:
                    throw new IllegalStateException(String.valueOf(protocol));
            }
        }
        return Json.map("log", Json.map("loglevel", "warning"), "outbounds", outbounds);
    }

    private Map<String, Object> vnext(Server server, Map<String, Object> user) {
        return Json.map("vnext", List.of(Json.map("address", serverAddress, "port", (long) server.port, "users", List.of(user))));
    }

    private Map<String, Object> activate(Session session, Map<String, Object> request) {
        String platform = text(request, "platform");
        String label = request.get("label") instanceof String ? (String) request.get("label") : "";
        Device device = addDevice(accounts.get(session.accountId), "account", session.installation, label, platform);
        return deviceGrant(device);
    }

    private Map<String, Object> enroll(Map<String, Object> request) {
        Invitation invitation = invitations.get(text(request, "invite_token"));
        String installation = text(request, "installation");
        String platform = text(request, "platform");
        if (invitation == null || invitation.used || !now().isBefore(invitation.expiresAt) || !accounts.containsKey(invitation.accountId)) {
            throw new ApiError(410, "invitation_invalid", "Приглашение недействительно или уже использовано.");
        }
        Device device = addDevice(accounts.get(invitation.accountId), "device", installation, "", platform);
        invitation.used = true;
        return deviceGrant(device);
    }

    /** A new device of the account; an earlier device of the same installation gives way to it. */
    private Device addDevice(Account account, String mode, String installation, String label, String platform) {
        if (!status(account).equals("active")) throw subscriptionInactive();
        List<Device> others = devicesOf(account).stream()
            .filter(device -> !device.installation.equals(installation))
            .collect(Collectors.toList());
        if (others.size() >= account.deviceLimit) {
            throw new ApiError(409, "device_limit", "Достигнут предел устройств подписки. Отключите одно из устройств в личном кабинете.");
        }
        devicesOf(account).stream().filter(device -> device.installation.equals(installation)).forEach(this::revoke);
        Device device = new Device();
        device.accountId = account.id;
        device.mode = mode;
        device.installation = installation;
        device.label = label;
        device.platform = platform;
        issueDeviceToken(device);
        devices.put(device.id, device);
        return device;
    }

    private Map<String, Object> purchase(Session session, Map<String, Object> request) {
        String planId = text(request, "plan_id");
        if (plans.plan(planId) == null) throw new ApiError(404, "plan_not_found", "Тариф недоступен. Обновите список тарифов.");
        Checkout checkout = new Checkout();
        checkout.context = "pc1." + token();
        checkout.accountId = session.accountId;
        checkout.planId = planId;
        checkout.expiresAt = now().plus(CHECKOUT_LIFETIME);
        checkouts.add(checkout);
        return Json.map(
            "checkout_url", "https://service.example/account/#purchase/" + checkout.context,
            "expires_at", checkout.expiresAt.toString());
    }

    /** Ends the session of the access token, expired or not. */
    private Map<String, Object> logout(Headers headers) {
        String token = bearer(headers);
        Session session = token == null ? null : sessionsByAccess.get(token);
        if (session == null || session.revoked) throw unauthorized();
        end(session);
        return Json.map();
    }

    // ---- Sessions, devices and their tokens ----

    private Session accountSession(Headers headers) {
        String token = bearer(headers);
        Session session = token == null ? null : sessionsByAccess.get(token);
        if (session == null || session.revoked || !accounts.containsKey(session.accountId)) throw unauthorized();
        Instant now = now();
        if (!now.isBefore(session.expiresAt)) throw sessionExpired();
        if (!now.isBefore(session.accessExpiresAt)) throw unauthorized();
        return session;
    }

    private Device deviceOf(Headers headers) {
        String token = bearer(headers);
        Device device = token == null ? null : devicesByToken.get(token);
        if (device == null) throw unauthorized();
        if (device.revoked || !accounts.containsKey(device.accountId)) {
            throw new ApiError(403, "device_revoked", "Устройство отключено в личном кабинете.");
        }
        if (!now().isBefore(device.accessExpiresAt)) {
            throw new ApiError(401, "device_access_expired", "Срок доступа устройства истёк. Подтвердите доступ.");
        }
        return device;
    }

    private Session openSession(String accountId, String installation) {
        Session session = new Session();
        session.accountId = accountId;
        session.installation = installation;
        session.expiresAt = now().plus(sessionLifetime);
        issueTokens(session);
        return session;
    }

    private void issueTokens(Session session) {
        session.accessToken = token();
        Instant accessExpiry = now().plus(accessLifetime);
        session.accessExpiresAt = accessExpiry.isBefore(session.expiresAt) ? accessExpiry : session.expiresAt;
        session.refreshToken = token();
        sessionsByAccess.put(session.accessToken, session);
        sessionsByRefresh.put(session.refreshToken, session);
    }

    private static Map<String, Object> tokens(Session session) {
        return Json.map(
            "access_token", session.accessToken,
            "refresh_token", session.refreshToken,
            "access_expires_at", session.accessExpiresAt.toString(),
            "session_expires_at", session.expiresAt.toString());
    }

    private void end(Session session) {
        session.revoked = true;
        sessionsByAccess.remove(session.accessToken);
    }

    private void issueDeviceToken(Device device) {
        if (device.token != null) devicesByToken.remove(device.token);
        device.token = token();
        device.accessExpiresAt = now().plus(deviceLifetime);
        devicesByToken.put(device.token, device);
    }

    private static Map<String, Object> deviceGrant(Device device) {
        return Json.map(
            "device_id", device.id,
            "device_token", device.token,
            "device_access_expires_at", device.accessExpiresAt.toString());
    }

    private void revoke(Device device) {
        device.revoked = true;
        devicesByToken.remove(device.token);
    }

    private List<Device> devicesOf(Account account) {
        return devices.values().stream()
            .filter(device -> device.accountId.equals(account.id) && !device.revoked)
            .collect(Collectors.toList());
    }

    /** The subscription's status as the account holds it; an active one past its expiry reads as expired. */
    private static String status(Account account) {
        if (account.status.equals("active") && !Instant.now().isBefore(account.expiresAt)) return "expired";
        return account.status;
    }

    // ---- Request parts ----

    private static String bearer(Headers headers) {
        String value = headers.getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
    }

    private static Map<String, Object> json(byte[] body) {
        try {
            return Json.object(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
    }

    private static String text(Map<String, Object> request, String key) {
        Object value = request.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) throw invalid();
        return (String) value;
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static ApiError invalid() {
        return new ApiError(400, "invalid_request", "Некорректный запрос.");
    }

    private static ApiError unauthorized() {
        return new ApiError(401, "unauthorized", "Войдите в аккаунт снова.");
    }

    private static ApiError sessionExpired() {
        return new ApiError(401, "session_expired", "Срок входа истёк. Подтвердите вход в браузере.");
    }

    private static ApiError accessRevoked() {
        return new ApiError(410, "access_revoked", "Доступ этого устройства отозван.");
    }

    private static ApiError subscriptionInactive() {
        return new ApiError(403, "subscription_inactive", "Подписка не активна. Выберите тариф, чтобы продолжить.");
    }
}
