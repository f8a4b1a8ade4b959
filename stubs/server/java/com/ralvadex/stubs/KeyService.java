/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * The cloak certificate registry, its own CA that signs X509 CSRs, and the AES resource keys.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvadex.stubs.StubServer.Auth;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Certificate, CSR and resource-key endpoints under {@code /keys}.
 */
final class KeyService {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final List<String> CERT_TYPES = Arrays.asList("RSA", "OPENPGP", "X509");
    private static final List<String> PRIVATE_KEY_TYPES = Arrays.asList("PGP_SECRET", "SECRET", "RSA_PRIVATE", "X509_PRIVATE");

    private static final class Cert {
        final String id = StubCrypto.timeUuid();
        final long createdAt = System.currentTimeMillis();
        String user;
        String type;
        String data;
        Long expiresAt;
        String status = "enabled";
    }

    private final StubServer server;
    private final Map<String, Cert> certs = new LinkedHashMap<>();
    /** Signed CSRs by cert id: {owner, PEM certificate}. */
    private final Map<String, String[]> issued = new HashMap<>();
    private final Map<String, List<ObjectNode>> resourceKeys = new HashMap<>();
    private AsymmetricCipherKeyPair caKey;

    KeyService(StubServer server) {
        this.server = server;
        server.route("GET", "/keys/certificates/cloak", Auth.SESSION, this::queryCert);
        server.route("POST", "/keys/certificates/cloak", Auth.SESSION, this::registerCert);
        server.route("POST", "/keys/certificates/cloak/csr", Auth.SESSION, this::enroll);
        server.route("GET", "/keys/certificates/cloak/csr", Auth.SESSION, this::getIssued);
        server.route("GET", "/keys/certificates/cloak/{cert_id}", Auth.SESSION, this::getCert);
        server.route("GET", "/keys/group", Auth.SESSION, this::groupKeys);
        server.route("GET", "/keys/user/clkcert", Auth.SESSION, c -> userKeys(c, "user_clkcert"));
        server.route("GET", "/keys/user/localstorage", Auth.SESSION, c -> userKeys(c, "user_localstorage"));
        server.route("GET", "/keys/user/cloak", Auth.SESSION, this::guestFileKeys);
    }

    /** The user's current certificate: the latest enabled one, or the latest at all. */
    private void queryCert(Call c) throws Exception {
        String user = c.has("for_user") ? c.get("for_user").toLowerCase(Locale.ROOT) : c.user;
        if (server.accounts.user(user) == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        Cert current = null;
        for (Cert cert : certs.values()) {
            if (cert.user.equals(user) && "enabled".equals(cert.status)) {
                current = cert;
            }
        }
        if (current == null) {
            throw ApiError.CERTIFICATE_NOT_FOUND;
        }
        c.answer().set("cert", view(current, c.user));
    }

    private void getCert(Call c) throws Exception {
        Cert cert = certs.get(c.require("cert_id", ApiError.INVALID_CERTIFICATE_ID).toLowerCase(Locale.ROOT));
        if (cert == null) {
            throw ApiError.CERTIFICATE_NOT_FOUND;
        }
        c.answer().set("cert", view(cert, c.user));
    }

    /** Stores the certificate verbatim as the caller's current one; earlier ones become archived. */
    private void registerCert(Call c) {
        String type = c.require("cert_type", ApiError.INVALID_CERTIFICATE_TYPE).toUpperCase(Locale.ROOT);
        if (!CERT_TYPES.contains(type)) {
            throw ApiError.INVALID_CERTIFICATE_TYPE;
        }
        String data = c.require("cert_data", ApiError.INVALID_CERTIFICATE_DATA);
        JsonNode parsed = c.json("cert_data", ApiError.INVALID_CERTIFICATE_DATA);
        if (!parsed.path("key").path("encodedKey").isTextual() || !parsed.path("key").path("keyType").isTextual()) {
            throw ApiError.INVALID_CERTIFICATE_DATA;
        }
        for (Cert old : certs.values()) {
            if (old.user.equals(c.user)) {
                old.status = "archived";
            }
        }
        Cert cert = new Cert();
        cert.user = c.user;
        cert.type = type;
        cert.data = data;
        cert.expiresAt = c.has("expires_at") ? c.getLong("expires_at", 0) : null;
        certs.put(cert.id, cert);
        c.answer().put("cert_id", cert.id);
    }

    /** The certificate as CloakCertInfo: the owner gets what was registered, anyone else the public form. */
    private ObjectNode view(Cert cert, String caller) throws Exception {
        boolean owner = cert.user.equals(caller);
        String data = owner ? cert.data : publicForm(cert.data);
        String keyType = StubServer.JSON.readTree(data).path("key").path("keyType").asText();
        ObjectNode node = StubServer.JSON.createObjectNode().put("cert_id", cert.id).put("user", cert.user)
                .put("status", cert.status).put("created_at", cert.createdAt).put("cert_type", cert.type)
                .put("cert_data", data).put("public_key_only", !PRIVATE_KEY_TYPES.contains(keyType));
        if (cert.expiresAt != null) {
            node.put("expires_at", cert.expiresAt);
        }
        return node;
    }

    /** The Certificate JSON without private parts: RSA/X509 lose privateKey and resid, OpenPGP keeps the public key. */
    private static String publicForm(String data) throws Exception {
        ObjectNode cert = (ObjectNode) StubServer.JSON.readTree(data);
        ObjectNode key = (ObjectNode) cert.get("key");
        String keyType = key.path("keyType").asText();
        byte[] encoded = StubCrypto.fromBase64(key.path("encodedKey").asText());
        cert.remove("passphrase");
        key.remove("passphrase");
        if ("RSA_PRIVATE".equals(keyType) || "X509_PRIVATE".equals(keyType)) {
            ObjectNode inner = (ObjectNode) StubServer.JSON.readTree(encoded);
            inner.remove("privateKey");
            inner.remove("resid");
            key.put("encodedKey", StubCrypto.base64(StubServer.JSON.writeValueAsBytes(inner)));
            key.put("keyType", keyType.replace("_PRIVATE", "_PUBLIC"));
        } else if ("PGP_SECRET".equals(keyType) || "SECRET".equals(keyType)) {
            PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(encoded)), new BcKeyFingerprintCalculator());
            PGPSecretKey secret = rings.getKeyRings().next().getSecretKeys().next();
            key.put("encodedKey", StubCrypto.base64(secret.getPublicKey().getEncoded()));
            key.put("keyType", "PGP_PUBLIC");
        }
        return cert.toString();
    }

    /** Signs the CSR of an X509 account with the service's CA and pushes "CertReady:<cert_id>" to the device. */
    private void enroll(Call c) throws Exception {
        Map<String, String> config = server.accounts.account(server.accounts.user(c.user).account).config;
        if (!"X509".equalsIgnoreCase(c.require("cert_type", ApiError.INVALID_CERTIFICATE_TYPE))
                || !"X509".equals(config.get("cloak_cert_type"))) {
            throw ApiError.INVALID_CERTIFICATE_TYPE;
        }
        String pem = c.require("csr", ApiError.INVALID_CERTIFICATE_DATA);
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(StubCrypto.fromBase64(pem.replaceAll("-----[^-]+-----", "")));
            if (!csr.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
                    .build(PublicKeyFactory.createKey(csr.getSubjectPublicKeyInfo())))) {
                throw ApiError.INVALID_CERTIFICATE_DATA;
            }
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw ApiError.INVALID_CERTIFICATE_DATA;
        }
        int months = Integer.parseInt(config.getOrDefault("cloak_cert_expiry", "0"));
        String certId = StubCrypto.timeUuid();
        issued.put(certId, new String[] {c.user, sign(csr, months > 0 ? months : 12)});
        Map<String, String> push = new LinkedHashMap<>();
        push.put("msg_type", "status_update");
        push.put("data", "CertReady:" + certId);
        push.put("timestamp", Long.toString(System.currentTimeMillis()));
        if (c.has("fcm_token")) {
            server.accounts.pushTo(c.get("fcm_token"), push);
        } else {
            server.accounts.push(c.user, push);
        }
        c.answer().put("cert_id", certId);
    }

    private void getIssued(Call c) {
        String certId = c.require("cert_id", ApiError.INVALID_CERTIFICATE_ID).toLowerCase(Locale.ROOT);
        String[] entry = issued.get(certId);
        if (entry == null || !entry[0].equals(c.user)) {
            throw ApiError.CSR_NOT_FOUND;
        }
        c.answer().put("cert_id", certId).put("cert", entry[1]);
    }

    private String sign(PKCS10CertificationRequest csr, int months) throws Exception {
        if (caKey == null) {
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), StubCrypto.RANDOM, 2048, 100));
            caKey = generator.generateKeyPair();
        }
        ZonedDateTime now = ZonedDateTime.now();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Ralvadex Stub CA, O=Ralvadex"),
                new BigInteger(64, StubCrypto.RANDOM), Date.from(now.minusMinutes(1).toInstant()),
                Date.from(now.plusMonths(months).toInstant()), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signature);
        byte[] der = builder.build(new BcRSAContentSignerBuilder(signature, digest).build(caKey.getPrivate())).getEncoded();
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }

    /** Group keys: by group (members only), or by key ids among the caller's groups. */
    private void groupKeys(Call c) {
        if (c.has("group_id")) {
            String groupId = server.groups.requireMember(c.get("group_id"), c.user).id;
            answerKeys(c, "group", groupId);
            return;
        }
        List<String> wanted = c.stringList("key_ids", ApiError.INVALID_KEY_ID);
        ArrayNode found = Call.array();
        for (String groupId : server.groups.groupIdsOf(c.user)) {
            for (ObjectNode key : resourceKeys.getOrDefault("group:" + groupId, new ArrayList<>())) {
                if (wanted.contains(key.path("key_id").asText())) {
                    found.add(key);
                }
            }
        }
        c.answer().set("keys", found);
    }

    private void userKeys(Call c, String type) {
        if (!c.user.equalsIgnoreCase(c.get("user_id"))) {
            throw ApiError.PERMISSION_DENIED;
        }
        answerKeys(c, type, c.user);
    }

    /** The key of one cloaked file for one guest; only its creator and that guest may have it. */
    private void guestFileKeys(Call c) {
        String creator = c.email("user_id", ApiError.INVALID_EMAIL);
        String guest = c.email("recipient_id", ApiError.INVALID_EMAIL);
        String file = c.require("clk_file_id", ApiError.INVALID_REQUEST).toLowerCase(Locale.ROOT);
        if (!c.user.equals(creator) && !c.user.equals(guest)) {
            throw ApiError.PERMISSION_DENIED;
        }
        answerKeys(c, "user_cloak", creator + ":" + guest + ":" + file);
    }

    /**
     * Answers {@code keys} (those named by key_ids, which may be none, else the latest) and
     * {@code latest_key}. A resource gets its first key on first use and a new one a month before
     * the latest expires.
     */
    private void answerKeys(Call c, String type, String resourceId) {
        List<ObjectNode> keys = resourceKeys.computeIfAbsent(type + ":" + resourceId, r -> new ArrayList<>());
        long now = System.currentTimeMillis();
        if (keys.isEmpty() || keys.get(keys.size() - 1).path("expires_at").asLong() < now + 30 * DAY) {
            keys.add(StubServer.JSON.createObjectNode().put("key_id", StubCrypto.timeUuid()).put("key_type", "aes")
                    .put("data", StubCrypto.base64(StubCrypto.randomBytes(32))).put("created_at", now)
                    .put("expires_at", now + 365 * DAY).put("resource_type", type).put("resource_id", resourceId));
        }
        ObjectNode latest = keys.get(keys.size() - 1);
        List<String> wanted = c.stringList("key_ids", ApiError.INVALID_KEY_ID);
        ArrayNode answer = Call.array();
        for (ObjectNode key : keys) {
            if (wanted.isEmpty() ? key == latest : wanted.contains(key.path("key_id").asText())) {
                answer.add(key);
            }
        }
        c.answer().set("keys", answer);
        c.answer().set("latest_key", latest);
    }
}
