/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * Users, sign-in and sessions, registration mail, account settings, usage counts, events and
 * FCM tokens, with the mailboxes and push queues that stand in for e-mail and FCM.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvadex.stubs.StubServer.Auth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Auth, registration, users, account config, analytics, events and FCM endpoints.
 */
final class AccountService {
    private static final long SESSION_LIFETIME = 24 * 3600 * 1000L;
    private static final List<String> USAGE_TYPES =
            Arrays.asList("cloak", "uncloak", "add_recipients", "sol_request", "sol_approval");

    static final class User {
        final String email;
        String name;
        String account = "default";
        String role = "member";
        String keystore = "cloak";
        String signinType = "password";
        byte[] salt;
        byte[] hash;
        boolean verified;
        String verifyCode;
        String resetCode;
        final String cacheKey = StubCrypto.base64(StubCrypto.randomBytes(32));
        ObjectNode gateway;
        long modifiedAt = System.currentTimeMillis();

        User(String email) {
            this.email = email;
        }

        void setPassword(String password) {
            salt = StubCrypto.randomBytes(16);
            hash = StubCrypto.hashPassword(password, salt);
            modifiedAt = System.currentTimeMillis();
        }

        boolean checkPassword(String password) {
            return hash != null && MessageDigest.isEqual(hash, StubCrypto.hashPassword(password, salt));
        }

        /** The user as GET /users lists it (UserInfo). */
        ObjectNode info() {
            ObjectNode node = StubServer.JSON.createObjectNode();
            node.put("email", email).put("name", name != null ? name : email).put("account", account)
                    .put("account_role", role).put("user_status", "enabled")
                    .put("last_modified_at", modifiedAt).put("last_modified_by", email);
            return node;
        }

        /** The user's profile as GET /users/{email} answers it (UserProfileInfo). */
        ObjectNode profile() {
            ObjectNode node = info();
            node.put("email_verified", verified).put("keystore", keystore).put("failed_login", 0)
                    .put("password_reset_required", false);
            return node;
        }
    }

    static final class Session {
        final String id = StubCrypto.timeUuid();
        final byte[] token = StubCrypto.randomBytes(32);
        final String user;
        final long expiresAt = System.currentTimeMillis() + SESSION_LIFETIME;

        Session(String user) {
            this.user = user;
        }
    }

    static final class Account {
        final Map<String, String> config = new LinkedHashMap<>();
        Integer cloakQuota;
    }

    private final StubServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> invitations = new HashMap<>();
    private final Map<String, List<Mail>> mailboxes = new HashMap<>();
    private final Map<String, String> tokenOwners = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> pushQueues = new HashMap<>();
    /** Sign-in provider tokens ("provider token") and the {email, name} they stand for. */
    private final Map<String, String[]> oauthTokens = new HashMap<>();
    final List<JsonNode> usages = new ArrayList<>();
    final List<JsonNode> events = new ArrayList<>();

    AccountService(StubServer server) {
        this.server = server;
        server.route("GET", "/timestamp", Auth.NONE, c -> c.answer().put("timestamp", System.currentTimeMillis()));
        server.route("POST", "/auth", Auth.APP, this::login);
        server.route("DELETE", "/auth", Auth.SESSION, c -> sessions.remove(c.tokenId));
        server.route("POST", "/registration/signup", Auth.APP, this::signUp);
        server.route("POST", "/registration/verify-email", Auth.APP, this::sendVerification);
        server.route("GET", "/registration/verify-email", Auth.NONE, this::verifyEmail);
        server.route("POST", "/registration/password-reset", Auth.APP, this::sendReset);
        server.route("PUT", "/registration/password-reset", Auth.APP, this::resetPassword);
        server.route("POST", "/registration/invite", Auth.APP, this::invite);
        server.route("GET", "/users", Auth.SESSION, this::queryUsers);
        server.route("GET", "/users/{email}", Auth.SESSION, this::getUser);
        server.route("PUT", "/users/{email}/changepwd", Auth.SESSION, this::changePassword);
        server.route("GET", "/accounts/{account_name}/config/cloak", Auth.SESSION, this::queryConfig);
        server.route("GET", "/accounts/{account_name}/config/{name}", Auth.SESSION, this::getConfig);
        server.route("POST", "/analytics/svcusages", Auth.SESSION, this::postUsage);
        server.route("GET", "/analytics/svcusages/cloak/{account}/{requestor}", Auth.SESSION, this::cloakUsage);
        server.route("POST", "/events", Auth.SESSION, this::postEvents);
        server.route("POST", "/fcm", Auth.SESSION, c -> tokenOwners.put(c.require("fcm_token", ApiError.INVALID_FCM_TOKEN), c.user));
    }

    User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The session a SESSION request names; fails with INVALID_SESSION when unknown, expired or not the user's. */
    Session session(String tokenId, String user) {
        Session session = tokenId == null ? null : sessions.get(tokenId);
        if (session == null || session.expiresAt <= System.currentTimeMillis() || !session.user.equalsIgnoreCase(user)) {
            throw ApiError.INVALID_SESSION;
        }
        return session;
    }

    int endSessions(String email) {
        int open = sessions.size();
        sessions.values().removeIf(s -> s.user.equalsIgnoreCase(email));
        return open - sessions.size();
    }

    Account account(String name) {
        return accounts.computeIfAbsent(name, n -> {
            Account account = new Account();
            account.config.put("screen_lock_timeout", "0");
            account.config.put("cloak_cert_type", "RSA");
            account.config.put("cloak_file_key_type", "AESCBC");
            account.config.put("cloak_cert_expiry", "12");
            account.config.put("cache_size", "50");
            account.config.put("periodic_refresh_sol", "300");
            account.config.put("use_archived_cloak_cert", "true");
            account.config.put("share_via_chat", "true");
            // the free account allows 5 cloaks a month
            account.cloakQuota = "default".equals(n) ? 5 : null;
            return account;
        });
    }

    void addUser(String email, String password, String account, String role) {
        User user = new User(email.trim().toLowerCase(Locale.ROOT));
        user.setPassword(password);
        user.account = account != null ? account : "default";
        user.role = role != null ? role : "member";
        user.verified = true;
        users.put(user.email, user);
    }

    List<Mail> mailbox(String email) {
        return new ArrayList<>(mailboxes.getOrDefault(email.toLowerCase(Locale.ROOT), new ArrayList<>()));
    }

    Set<String> fcmTokens(String email) {
        Set<String> tokens = new LinkedHashSet<>();
        tokenOwners.forEach((token, owner) -> {
            if (owner.equalsIgnoreCase(email)) {
                tokens.add(token);
            }
        });
        return tokens;
    }

    List<Map<String, String>> pushes(String token, boolean take) {
        List<Map<String, String>> queue = pushQueues.getOrDefault(token, new ArrayList<>());
        List<Map<String, String>> copy = new ArrayList<>(queue);
        if (take) {
            queue.clear();
        }
        return copy;
    }

    /** Queues a push for every FCM token the user registered. */
    void push(String user, Map<String, String> data) {
        for (String token : fcmTokens(user)) {
            pushTo(token, data);
        }
    }

    /**
     * Nothing reaches FCM or a device: the data is copied into the token's queue in memory, where
     * pushes() reads it and, when take is set, empties it.
     */
    void pushTo(String token, Map<String, String> data) {
        pushQueues.computeIfAbsent(token, t -> new ArrayList<>()).add(new LinkedHashMap<>(data));
    }

    /**
     * No e-mail is sent. The message, with its code and a link built on this server's base URL, is
     * only added to an in-memory mailbox keyed by the address as given, which mailbox() hands out
     * as a copy.
     */
    private void mail(String to, String subject, String code, String path) {
        String link = server.baseUrl() + path + "?email=" + URLEncoder.encode(to, StandardCharsets.UTF_8) + "&code=" + code;
        mailboxes.computeIfAbsent(to, t -> new ArrayList<>()).add(new Mail(to, subject, code, link));
    }

    private void login(Call c) throws Exception {
        String method = c.require("method", ApiError.INVALID_REQUEST).toLowerCase(Locale.ROOT);
        User user;
        if ("password".equals(method)) {
            user = user(c.get("user"));
            String password = StubCrypto.decryptAesCbc(c.require("password", ApiError.INVALID_PASSWORD), c.get("iv"), server.appSecret);
            if (user == null || !user.checkPassword(password)) {
                throw ApiError.LOGIN_FAILED;
            }
            if (!user.verified) {
                throw ApiError.EMAIL_NOT_VERIFIED;
            }
        } else if ("jwt".equals(method)) {
            user = jwtLogin(c);
        } else if ("oauth".equals(method)) {
            String provider = c.require("oauth_provider", ApiError.INVALID_REQUEST).toLowerCase(Locale.ROOT);
            String token = c.require("oauth_token", ApiError.INVALID_OAUTH_TOKEN);
            String email = oauthEmail(provider, token);
            if (!Call.isEmail(email) || (c.has("user") && !c.get("user").equalsIgnoreCase(email))) {
                throw ApiError.LOGIN_FAILED;
            }
            user = federated(email, provider, "default", "cloak");
        } else if ("gateway_token".equals(method)) {
            user = gatewayLogin(c);
        } else {
            throw ApiError.LOGIN_FAILED;
        }
        Session session = new Session(user.email);
        sessions.put(session.id, session);
        c.answer().put("token", StubCrypto.base64(session.token)).put("token_id", session.id)
                .put("expires_at", session.expiresAt).put("account", user.account).put("account_role", user.role)
                .put("cache_key", user.cacheKey).put("email", user.email);
    }

    /** Signs in with an ID token: its iss must be the issuer named, its email (or the user field) is the user. */
    private User jwtLogin(Call c) {
        String issuer = c.require("jwt_issuer", ApiError.INVALID_JWT_ISSUER);
        String token = c.require("jwt_claims", ApiError.INVALID_REQUEST);
        JsonNode claims;
        try {
            // The payload segment is only Base64-decoded and parsed, and no signature is checked.
            // A value with no dot is read as the claims JSON itself. A standard signed ID token
            // check would verify the signature against the issuer's keys.
            String[] parts = token.split("\\.");
            claims = StubServer.JSON.readTree(parts.length >= 2 ? StubCrypto.fromBase64(parts[1]) : token.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw ApiError.LOGIN_FAILED;
        }
        if (!stripScheme(issuer).equalsIgnoreCase(stripScheme(claims.path("iss").asText()))) {
            throw ApiError.INVALID_JWT_ISSUER;
        }
        if (claims.has("exp") && claims.path("exp").asLong() * 1000L < System.currentTimeMillis()) {
            throw ApiError.LOGIN_FAILED;
        }
        String email = claims.hasNonNull("email") ? claims.path("email").asText() : c.get("user");
        if (!Call.isEmail(email) || (c.has("user") && !c.get("user").equalsIgnoreCase(email))) {
            throw ApiError.INVALID_JWT_USER;
        }
        return federated(email, issuer.contains("apple") ? "apple" : "google", "default", "cloak");
    }

    private static String stripScheme(String issuer) {
        return issuer.replaceFirst("^https?://", "");
    }

    void addOAuthUser(String provider, String token, String email, String name) {
        oauthTokens.put(provider.toLowerCase(Locale.ROOT) + " " + token, new String[] {email, name});
    }

    /** The e-mail of a provider token known here. */
    private String oauthEmail(String provider, String token) {
        // No provider is asked: a token is known only if addOAuthUser registered it under this
        // provider, and the e-mail stored with it is taken as the signed-in user.
        String[] known = oauthTokens.get(provider + " " + token);
        if (known == null) {
            throw ApiError.INVALID_OAUTH_TOKEN;
        }
        return known[0];
    }

    /** Signs in with the token app's signed fields, kept verbatim with the user and account they name. */
    private User gatewayLogin(Call c) {
        String account = c.require("account", ApiError.INVALID_REQUEST);
        ObjectNode gateway = StubServer.JSON.createObjectNode().put("account", account);
        for (String name : new String[] {"gateway_user_id", "gateway_token_id", "gateway_signature", "timestamp", "nonce"}) {
            gateway.put(name, c.require(name, ApiError.INVALID_REQUEST));
        }
        User user = federated(c.email("user", ApiError.INVALID_REQUEST), "gateway", account, "gateway");
        if (!user.account.equals(account)) {
            throw ApiError.LOGIN_FAILED;
        }
        user.gateway = gateway;
        return user;
    }

    /** The user an outside sign-in names, created (verified, no password) on first sign-in. */
    private User federated(String email, String signinType, String account, String keystore) {
        User user = user(email);
        if (user == null) {
            user = new User(email.toLowerCase(Locale.ROOT));
            user.signinType = signinType;
            user.account = account;
            user.keystore = keystore;
            users.put(user.email, user);
        }
        user.verified = true;
        return user;
    }

    private void signUp(Call c) {
        String email = c.email("email", ApiError.INVALID_EMAIL);
        if (users.containsKey(email)) {
            throw ApiError.USER_EXISTS;
        }
        User user = new User(email);
        user.setPassword(c.require("password", ApiError.INVALID_PASSWORD));
        user.name = c.get("name");
        if (c.has("keystore")) {
            user.keystore = c.get("keystore").toLowerCase(Locale.ROOT);
        }
        if (c.has("signin_type")) {
            user.signinType = c.get("signin_type").toLowerCase(Locale.ROOT);
        }
        users.put(email, user);
        // an invitation code proves the mailbox, as the verification code would
        if (c.has("code") && c.get("code").equals(invitations.get(email))) {
            invitations.remove(email);
            user.verified = true;
        } else {
            mailVerification(user);
        }
    }

    private void mailVerification(User user) {
        user.verifyCode = StubCrypto.randomCode(6);
        mail(user.email, "Verify your e-mail address", user.verifyCode, "/registration/verify-email");
    }

    private void sendVerification(Call c) {
        User user = user(c.email("email", ApiError.INVALID_EMAIL));
        if (user == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        if (!user.verified) {
            mailVerification(user);
        }
    }

    private void verifyEmail(Call c) {
        User user = user(c.email("email", ApiError.INVALID_EMAIL));
        String code = c.require("code", ApiError.INVALID_ACCESS_CODE);
        if (user == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        if (!user.verified) {
            if (!code.equals(user.verifyCode)) {
                throw ApiError.INVALID_ACCESS_CODE;
            }
            user.verified = true;
            user.verifyCode = null;
        }
    }

    private void sendReset(Call c) {
        User user = user(c.email("email", ApiError.INVALID_EMAIL));
        if (user == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        user.resetCode = StubCrypto.randomCode(6);
        mail(user.email, "Reset your password", user.resetCode, "/registration/password-reset");
    }

    private void resetPassword(Call c) {
        User user = user(c.email("email", ApiError.INVALID_EMAIL));
        String password = c.require("password", ApiError.INVALID_PASSWORD);
        String code = c.require("code", ApiError.INVALID_ACCESS_CODE);
        if (user == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        if (!code.equals(user.resetCode)) {
            throw ApiError.INVALID_ACCESS_CODE;
        }
        user.setPassword(password);
        user.resetCode = null;
        user.verified = true;
    }

    private void invite(Call c) {
        String referrer = c.email("referrer", ApiError.INVALID_EMAIL);
        if (user(referrer) == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        for (String guest : c.stringList("guests", ApiError.INVALID_REQUEST)) {
            String email = guest.trim().toLowerCase(Locale.ROOT);
            if (Call.isEmail(email) && user(email) == null) {
                String code = invitations.computeIfAbsent(email, e -> StubCrypto.randomCode(6));
                mail(email, referrer + " shared a cloaked file with you", code, "/registration/signup");
            }
        }
    }

    private void getUser(Call c) {
        User caller = user(c.user);
        User user = user(c.get("email"));
        if (user == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        if (user != caller && ("default".equals(user.account) || !user.account.equals(caller.account))) {
            throw ApiError.PERMISSION_DENIED;
        }
        c.answer().set("profile", user.profile());
    }

    private void queryUsers(Call c) {
        JsonNode filter = c.json("filter", ApiError.INVALID_REQUEST);
        String account = filter == null ? null : filter.path("account").asText(null);
        if (account == null) {
            throw ApiError.INVALID_REQUEST;
        }
        if ("default".equals(account) || !account.equals(user(c.user).account)) {
            throw ApiError.PERMISSION_DENIED;
        }
        List<ObjectNode> list = new ArrayList<>();
        for (User user : new TreeMap<>(users).values()) {
            if (account.equals(user.account)) {
                list.add(user.info());
            }
        }
        StubServer.page(c, list, "email");
    }

    private void changePassword(Call c) {
        User user = user(c.user);
        if (!user.email.equalsIgnoreCase(c.get("email"))) {
            throw ApiError.PERMISSION_DENIED;
        }
        String iv = c.require("iv", ApiError.INVALID_REQUEST);
        String original = StubCrypto.decryptAesCbc(c.require("orig_password", ApiError.INVALID_PASSWORD), iv, server.appSecret);
        String password = StubCrypto.decryptAesCbc(c.require("password", ApiError.INVALID_PASSWORD), iv, server.appSecret);
        if (!user.checkPassword(original)) {
            throw ApiError.INVALID_ORIG_PASSWORD;
        }
        user.setPassword(password);
        if (c.has("name")) {
            user.name = c.get("name");
        }
    }

    /** The account a config request names; only its own users may read it. */
    private Account callerAccount(Call c, String field) {
        String name = c.get(field);
        if (name == null || !name.equals(user(c.user).account)) {
            throw ApiError.PERMISSION_DENIED;
        }
        return account(name);
    }

    private void queryConfig(Call c) {
        List<ObjectNode> list = new ArrayList<>();
        callerAccount(c, "account_name").config.forEach((name, value) ->
                list.add(StubServer.JSON.createObjectNode().put("name", name).put("value", value)));
        StubServer.page(c, list, "name");
    }

    private void getConfig(Call c) {
        String name = c.get("name");
        String value = callerAccount(c, "account_name").config.get(name);
        if (value == null) {
            throw ApiError.INVALID_ACCOUNT_CONFIG_NAME;
        }
        c.answer().set("item", StubServer.JSON.createObjectNode().put("name", name).put("value", value));
    }

    private void postUsage(Call c) {
        String type = c.require("type", ApiError.INVALID_SVC_USAGE_TYPE).toLowerCase(Locale.ROOT);
        if (!USAGE_TYPES.contains(type)) {
            throw ApiError.INVALID_SVC_USAGE_TYPE;
        }
        ObjectNode usage = StubServer.JSON.createObjectNode().put("type", type).put("user", c.user)
                .put("account", user(c.user).account).put("at", System.currentTimeMillis());
        for (String name : new String[] {"ip", "country", "resource_id", "resource_name", "resource_size", "platform", "device_type", "comments"}) {
            if (c.has(name)) {
                usage.put(name, c.get(name));
            }
        }
        usages.add(usage);
    }

    /** Counts the requestor's cloaks this month against the account's monthly quota. */
    private void cloakUsage(Call c) {
        User caller = user(c.user);
        User requestor = user(c.get("requestor"));
        if (requestor == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        boolean admin = !"member".equals(caller.role) && caller.account.equals(requestor.account);
        if ((requestor != caller && !admin) || !requestor.account.equals(c.get("account"))) {
            throw ApiError.PERMISSION_DENIED;
        }
        YearMonth month = YearMonth.now(ZoneOffset.UTC);
        int count = 0;
        for (JsonNode usage : usages) {
            long at = usage.path("at").asLong();
            if ("cloak".equals(usage.path("type").asText()) && requestor.email.equals(usage.path("user").asText())
                    && month.equals(YearMonth.from(Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC)))) {
                count++;
            }
        }
        Integer quota = account(requestor.account).cloakQuota;
        c.answer().put("cloak_count", count).put("quota_exceeded", quota != null && count >= quota);
        if (quota != null) {
            c.answer().put("cloak_quota", quota);
        }
    }

    private void postEvents(Call c) {
        JsonNode list = c.json("events", ApiError.INVALID_REQUEST);
        if (list == null || !list.isArray()) {
            throw ApiError.INVALID_REQUEST;
        }
        for (JsonNode event : list) {
            if (event.isObject()) {
                events.add(((ObjectNode) event.deepCopy()).put("user", c.user).put("at", System.currentTimeMillis()));
            }
        }
    }
}
