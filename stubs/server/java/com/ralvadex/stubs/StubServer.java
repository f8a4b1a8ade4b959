/*
 * Stand-in for the app's REST web service (and, through CloakWebRelay, its CloakWeb websocket
 * relay), used by tests and the start command. It runs on loopback in the same JVM or on its own
 * (main), keeps all state in memory, and reads app_id/app_secret from the app's own settings file.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's REST web service on loopback: {@code http://127.0.0.1:<port>/<app>/1/...}.
 *
 * <p>Requests carry form fields in the query (GET/DELETE) or body (POST/PUT); APP and SESSION
 * requests are checked against their HMAC-SHA256 signature exactly as the app's Request computes
 * it. Every answer is a JSON object with {@code status}, {@code error_code} and {@code error_msg}.
 * Mail and push messages the service would send are kept for tests to read.
 */
public class StubServer {
    static final ObjectMapper JSON = new ObjectMapper();
    /** The app's service settings, relative to the working directory (the project root). */
    public static final String DEFAULT_SETTINGS = "src/main/res/raw/ralvadex_api.json";
    private static final String LOOPBACK = "127.0.0.1";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final long TIMESTAMP_WINDOW = 15 * 60 * 1000L;

    enum Auth { NONE, APP, SESSION }

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Auth auth;
        final Handler handler;

        Route(String method, String template, Auth auth, Handler handler) {
            this.method = method;
            this.segments = split(template);
            this.auth = auth;
            this.handler = handler;
        }

        /** The path parameters when the path fits this route's template, else null. */
        Map<String, String> match(String[] parts) {
            if (parts.length != segments.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String segment = segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params.put(segment.substring(1, segment.length() - 1), parts[i]);
                } else if (!segment.equals(parts[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    final Object lock = new Object();
    final ObjectNode settings;
    final Path settingsDir;
    final String appId;
    final byte[] appSecret;
    final String app;
    final AccountService accounts;
    final GroupService groups;
    final LicenseService licenses;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private CloakWebRelay relay;

    /** A server using the app's settings file {@value #DEFAULT_SETTINGS}. */
    public StubServer() {
        this(Paths.get(DEFAULT_SETTINGS));
    }

    /** A server using the given settings file; one is written (fresh app id and secret) if absent. */
    public StubServer(Path settingsFile) {
        try {
            this.settings = loadSettings(settingsFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.settingsDir = settingsFile.toAbsolutePath().getParent();
        this.appId = settings.path("app_id").asText();
        this.appSecret = StubCrypto.fromBase64(settings.path("app_secret").asText());
        this.app = settings.path("app").asText("api");
        this.accounts = new AccountService(this);
        this.groups = new GroupService(this);
        new KeyService(this);
        this.licenses = new LicenseService(this);
        new FileService(this);
    }

    /** Starts a server with the app's settings on free loopback ports. */
    public static StubServer start() throws IOException {
        return new StubServer().start(0, 0);
    }

    /** Starts the REST service on {@code port} and the websocket relay on {@code wsPort} (0 = free port). */
    public StubServer start(int port, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        relay = new CloakWebRelay(new InetSocketAddress(LOOPBACK, wsPort), LOOPBACK);
        relay.startAndWait();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (relay != null) {
            relay.shutdown();
            relay = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The REST base URL, e.g. {@code http://127.0.0.1:41234/api/1}. */
    public String baseUrl() {
        return "http://" + LOOPBACK + ":" + port() + "/" + app + "/1";
    }

    /** The settings JSON pointing the app at this server (for the {@code ralvadex_api} preference). */
    public String apiSettingsJson() {
        ObjectNode api = settings.deepCopy();
        api.put("protocol", "http").put("host", LOOPBACK).put("port", port()).put("app", app);
        return api.toString();
    }

    public int webSocketPort() {
        return relay.getPort();
    }

    /** The websocket relay URL up to the app of res/raw/dev_ws, e.g. {@code ws://127.0.0.1:41235/ws}. */
    public String webSocketUrl() {
        String wsApp = "ws";
        try {
            JsonNode ws = rawResource("dev_ws");
            wsApp = ws != null ? ws.path("app").asText(wsApp) : wsApp;
        } catch (IOException e) {
            // the default app name stays
        }
        return "ws://" + LOOPBACK + ":" + webSocketPort() + "/" + wsApp;
    }

    /** The mails sent to an address, oldest first. */
    public List<Mail> mailbox(String email) {
        synchronized (lock) {
            return accounts.mailbox(email);
        }
    }

    /** The code of the last mail sent to an address, or null. */
    public String lastCode(String email) {
        List<Mail> mails = mailbox(email);
        return mails.isEmpty() ? null : mails.get(mails.size() - 1).code;
    }

    /** The FCM tokens registered by a user through {@code POST /fcm}. */
    public Set<String> fcmTokens(String email) {
        synchronized (lock) {
            return accounts.fcmTokens(email);
        }
    }

    /** The pushes queued for an FCM token, oldest first, as the data map FCM would deliver. */
    public List<Map<String, String>> pushes(String fcmToken) {
        synchronized (lock) {
            return accounts.pushes(fcmToken, false);
        }
    }

    /** Takes the pushes queued for an FCM token off its queue. */
    public List<Map<String, String>> takePushes(String fcmToken) {
        synchronized (lock) {
            return accounts.pushes(fcmToken, true);
        }
    }

    /** Adds a verified password user to an account ("default" when null) with a role ("member" when null). */
    public void addUser(String email, String password, String account, String role) {
        synchronized (lock) {
            accounts.addUser(email, password, account, role);
        }
    }

    /** Ends a user's sessions, as their expiry would; returns how many were still open. */
    public int endSessions(String email) {
        synchronized (lock) {
            return accounts.endSessions(email);
        }
    }

    /** Sets a config value of an account (e.g. cloak_cert_type to X509); later queries show it. */
    public void setAccountConfig(String account, String name, String value) {
        synchronized (lock) {
            accounts.account(account).config.put(name, value);
        }
    }

    /** Sets an account's monthly cloak quota; null means unlimited. */
    public void setCloakQuota(String account, Integer quota) {
        synchronized (lock) {
            accounts.account(account).cloakQuota = quota;
        }
    }

    /** Makes a sign-in provider's access token stand for a user (for OAuth sign-in). */
    public void addOAuthUser(String provider, String token, String email, String name) {
        synchronized (lock) {
            accounts.addOAuthUser(provider, token, email, name);
        }
    }

    /** Creates a company group of an account with members (e-mail to "member" or "admin", the first one its creator); returns its id. */
    public String addAccountGroup(String account, String name, Map<String, String> members) {
        synchronized (lock) {
            return groups.createGroup("account", account, name, null, members.keySet().iterator().next(), members);
        }
    }

    /** The service usages posted so far (type, user, resource fields, at). */
    public List<JsonNode> usages() {
        synchronized (lock) {
            return new ArrayList<>(accounts.usages);
        }
    }

    /** The licences uploaded so far (LicenseInfo: resource_id, resource_name, creator, recipient, data ...), oldest first. */
    public List<JsonNode> licenses() {
        synchronized (lock) {
            return licenses.all();
        }
    }

    /** The client events posted so far (event_name, payload, user, at). */
    public List<JsonNode> events() {
        synchronized (lock) {
            return new ArrayList<>(accounts.events);
        }
    }

    /** Runs the service on its own: {@code StubServer [port [wsPort]]}. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : server.settings.path("port").asInt(8080);
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : server.devWsPort(port + 1);
        server.start(port, wsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("REST service " + server.baseUrl() + ", websocket relay " + server.webSocketUrl());
    }

    void route(String method, String template, Auth auth, Handler handler) {
        routes.add(new Route(method, template, auth, handler));
    }

    /** Answers a query: the page after {@code cursor}, {@code version} of the whole list, NOT_CHANGED if cached. */
    static void page(Call call, List<ObjectNode> all, String cursorField) {
        long version = StubCrypto.version(all.toString());
        if (Long.toString(version).equals(call.get("cached_version"))) {
            throw ApiError.NOT_CHANGED;
        }
        long limit = call.getLong("limit", 50);
        if (limit <= 0 || limit > 1000) {
            throw ApiError.INVALID_LIMIT;
        }
        int start = 0;
        String cursor = call.get("cursor");
        if (cursor != null) {
            start = -1;
            for (int i = 0; i < all.size() && start < 0; i++) {
                if (cursor.equalsIgnoreCase(all.get(i).path(cursorField).asText())) {
                    start = i + 1;
                }
            }
            if (start < 0) {
                throw ApiError.INVALID_CURSOR;
            }
        }
        ArrayNode list = Call.array();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            list.add(all.get(i));
        }
        call.answer().set("list", list);
        call.answer().put("version", version);
        if (call.getBoolean("count")) {
            call.answer().put("total", all.size());
        }
    }

    /** The string the client signs: the values of all fields but id, signature and _*, in name order. */
    static String authString(Map<String, String> fields) {
        List<String> names = new ArrayList<>();
        for (String name : fields.keySet()) {
            if (!name.isEmpty() && !name.startsWith("_") && !name.equals("id") && !name.equals("signature")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        StringBuilder auth = new StringBuilder();
        for (String name : names) {
            auth.append(fields.get(name));
        }
        return auth.toString();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        int httpStatus = 200;
        byte[] out = null;
        boolean raw = false;
        try {
            Call call = parse(exchange);
            Route route = null;
            String[] parts = split(call.path);
            for (Route candidate : routes) {
                Map<String, String> params = candidate.method.equals(call.method) ? candidate.match(parts) : null;
                if (params != null) {
                    call.fields.putAll(params);
                    route = candidate;
                    break;
                }
            }
            if (route == null) {
                throw ApiError.SERVICE_NOT_IMPLEMENTED;
            }
            synchronized (lock) {
                authenticate(route.auth, call);
                route.handler.handle(call);
                body.put("status", 200).put("error_code", 0);
                body.setAll(call.answer());
                // written under the lock: the answer may hold the stored nodes themselves
                raw = call.rawBody != null;
                out = raw ? call.rawBody : JSON.writeValueAsBytes(body);
            }
        } catch (ApiError e) {
            httpStatus = e.status >= 400 ? e.status : 200;
            body.removeAll().put("status", e.status).put("error_code", e.code).put("error_msg", e.getMessage());
        } catch (Exception e) {
            System.err.println("stub server: " + exchange.getRequestURI().getRawPath() + ": " + e);
            httpStatus = 500;
            body.removeAll().put("status", 500).put("error_code", ApiError.ERROR.code).put("error_msg", ApiError.ERROR.getMessage());
        }
        send(exchange, httpStatus, raw ? "application/octet-stream" : JSON_TYPE, out != null ? out : JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Call parse(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String base = "/" + app + "/1";
        if (!rawPath.startsWith(base + "/")) {
            throw ApiError.SERVICE_NOT_IMPLEMENTED;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), fields);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), fields);
        }
        return new Call(exchange.getRequestMethod().toUpperCase(), rawPath.substring(base.length()), fields);
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.isEmpty()) {
                fields.put(decode(name), decode(value));
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The decoded, non-empty segments of a path or template. */
    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part.startsWith("{") ? part : decode(part));
            }
        }
        return parts.toArray(new String[0]);
    }

    /** Checks app id, session, signature and timestamp as the route's authentication asks. */
    private void authenticate(Auth auth, Call call) throws Exception {
        if (auth == Auth.NONE) {
            return;
        }
        if (!appId.equalsIgnoreCase(call.get("app_id"))) {
            throw ApiError.INVALID_APP_ID;
        }
        byte[] key = appSecret;
        if (auth == Auth.SESSION) {
            AccountService.Session session = accounts.session(call.get("token_id"), call.get("user"));
            key = session.token;
            call.user = session.user;
            call.tokenId = session.id;
        }
        byte[] signature = StubCrypto.fromBase64(call.get("signature"));
        byte[] expected = StubCrypto.hmacSha256(key, authString(call.fields).getBytes(StandardCharsets.UTF_8));
        if (signature == null || !MessageDigest.isEqual(expected, signature)) {
            throw ApiError.AUTHENTICATION_FAILED;
        }
        if (Math.abs(System.currentTimeMillis() - call.getLong("timestamp", 0)) > TIMESTAMP_WINDOW) {
            throw ApiError.INVALID_TIMESTAMP;
        }
    }

    private static ObjectNode loadSettings(Path file) throws IOException {
        return (ObjectNode) JSON.readTree(file.toFile());
    }

    /** A raw resource next to the settings file (e.g. "oauth" or "oauth.json"), or null. */
    JsonNode rawResource(String name) throws IOException {
        for (String candidate : new String[] {name + ".json", name}) {
            Path path = settingsDir.resolve(candidate);
            if (Files.isRegularFile(path)) {
                return JSON.readTree(path.toFile());
            }
        }
        return null;
    }

    private int devWsPort(int fallback) throws IOException {
        JsonNode ws = rawResource("dev_ws");
        return ws != null && ws.path("port").asInt(0) > 0 ? ws.path("port").asInt() : fallback;
    }
}
