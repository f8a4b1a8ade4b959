/*
 * Resolves certificates for a user and manages the AES keys that protect stored private-key
 * material. The main path, getCert, first tries getLocalCert. If nothing usable is stored locally,
 * it asks the web service for the user's current certificate or for one by id, applies archive and
 * expiry rules, and decrypts protected private keys with decryptProtectedPrivateKey before
 * decoding the JSON. It then caches the signed-in user's private certificates through
 * saveCertificate. The secure/unsecure method pairs encrypt and decrypt with server-issued keys:
 * the local storage key, which is cached in SettingsManager, and clkcert keys, which are requested
 * from the server on every call. The signed-in user is reloaded from UserCredential in each method
 * and decides whether private material may be decrypted, required or cached.
 */
package com.ralvadex.service.helper;

import android.content.Context;
import android.util.Log;

import com.ralvadex.compat.function.Function2;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CryptoKeyType;
import com.ralvadex.db.query.CloakCerts;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakCert;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CloakCertInfo;
import com.ralvadex.ws.client.model.key.GetCloakCertRequest;
import com.ralvadex.ws.client.model.key.GetCloakCertResponse;
import com.ralvadex.ws.client.model.key.GetUserClkCertKeyRequest;
import com.ralvadex.ws.client.model.key.GetUserClkCertKeyResponse;
import com.ralvadex.ws.client.model.key.GetUserLocalStorageKeyRequest;
import com.ralvadex.ws.client.model.key.GetUserLocalStorageKeyResponse;
import com.ralvadex.ws.client.model.key.QueryCloakCertRequest;
import com.ralvadex.ws.client.model.key.QueryCloakCertResponse;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Static-only helper with no fields, so every call works from the stored credential, settings,
 * local database and server responses at that moment.
 */
public class ClkCertHelper {
    /**
     * Adapts getCert to a Function2 so callers can resolve a certificate from a user and an
     * optional id. A null user returns null without any lookup, and a null certId selects the
     * user's latest certificate. ServiceException and other errors from getCert reach the caller
     * unchanged.
     */
    public static Function2<String, String, Certificate> certProvider(final Context ctx) {
        return new Function2<String, String, Certificate>() {
            @Override
            public Certificate apply(String user, String certId) {
                if (user == null) {
                    return null;
                }
                if (certId == null) {
                    return ClkCertHelper.getCert(ctx, user);
                }
                return ClkCertHelper.getCert(ctx, user, certId);
            }
        };
    }

    /**
     * @param user email
     * @return current certificate
     */
    public static Optional<Certificate> getCertNoThrow(Context ctx, String user) {
        // A null certId makes getCert look up the user's latest certificate rather than a specific
        // one.
        return getCertNoThrow(ctx, user, null);
    }

    /**
     * getCert either throws or returns a non-null certificate, so Optional.of always gets a value
     * here. Any exception, including the ServiceException for an expired or missing certificate,
     * is logged and becomes an empty Optional.
     */
    public static Optional<Certificate> getCertNoThrow(Context ctx, String user, String certId) {
        try {
            return Optional.of(getCert(ctx, user, certId));
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to get certificate for user: " + user, e);
            return Optional.empty();
        }
    }

    /**
     * @param user email
     * @return current certificate
     */
    public static Certificate getCert(Context ctx, String user) {
        // Delegates with a null id, so the latest local or remote certificate for the user is
        // used.
        return getCert(ctx, user, null);
    }

    /**
     * Throws ServiceException with CERTIFICATE_EXPIRED or CERTIFICATE_NOT_FOUND instead of
     * returning null. Network failures come from getResponseOrThrow.
     */
    public static Certificate getCert(Context ctx, String user, String certId) {
        Log.d(LogUtil.getTag(), "getCert, user: " + user + " certId: " + certId);

        // Lowercasing the id before both the local lookup and the remote request means "ABC" and
        // "abc" resolve to the same certificate.
        if (!TextUtil.isEmpty(certId)) {
            certId = certId.toLowerCase(Locale.getDefault());
        }
        // Try local db first
        Certificate localCert = getLocalCert(ctx, user, certId);
        // A local hit is returned without contacting the server. An expired local certificate
        // throws instead of falling through to the remote lookup.
        if (localCert != null) {
            Log.d(LogUtil.getTag(), "Found localCert " + localCert.getUserId());
            if (localCert.checkExpired()) {
                Log.w(LogUtil.getTag(), "Expired local cert.");
                throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
            }

            return localCert;
        }
        Log.d(LogUtil.getTag(), "Failed to find certificate locally. Try remote");

        CloakCertInfo ccinfo;
        // Without an id, the server is queried by the user's email for the current certificate.
        // With an id, that exact certificate is fetched. Both calls throw when the request fails.
        if (certId == null) {
            // Try remote
            QueryCloakCertRequest req = new QueryCloakCertRequest(ctx);
            Log.d(LogUtil.getTag(), "User email: " + user);
            req.forUser.set(user);
            QueryCloakCertResponse r = new QueryCloakCertResponse();
            ApiClient.instance(ctx).getResponseOrThrow(req, r);
            ccinfo = r.cert.get();
        } else {
            Log.d(LogUtil.getTag(), "With certId: " + certId);
            GetCloakCertRequest req = new GetCloakCertRequest(ctx);
            req.certId.set(certId);
            GetCloakCertResponse r = new GetCloakCertResponse();
            ApiClient.instance(ctx).getResponseOrThrow(req, r);
            ccinfo = r.cert.get();
        }

        // A missing record and a record without certData are both reported as not found.
        if (ccinfo == null || ccinfo.certData.get() == null) {
            Log.w(LogUtil.getTag(), "Unable to find/decode remote certificate.");
            throw new ServiceException(ServiceError.CERTIFICATE_NOT_FOUND);
        }

        // Check if ccinfo is archived
        Boolean isArchivedCert = ccinfo.status.get().equals(EntityStatus.ARCHIVED.toString()) ? true : false;
        Log.d(LogUtil.getTag(), "isArchivedCert " + isArchivedCert);
        // An archived certificate is usable only when the archived-cert setting is on. Otherwise
        // the next check reports it as not found even if it has not expired.
        Boolean useArchivedCloakcert = SettingsManager.getUseArchivedCloakCert(ctx);
        Log.w(LogUtil.getTag(), "useArchivedCloakcert " + useArchivedCloakcert);

        if (isArchivedCert && !useArchivedCloakcert) {
            // Archived cert found but we should not use it, regardless whether it is expired or not
            throw new ServiceException(ServiceError.CERTIFICATE_NOT_FOUND);
        }

        // Archived certificates are checked for expiry here. The general server-side expiry check
        // further down repeats this for all certificates.
        if (isArchivedCert && useArchivedCloakcert && ccinfo.isExpired()) {
            Log.w(LogUtil.getTag(), "Archived cert found. But expired " + ccinfo.isExpired());
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }

        Log.d(LogUtil.getTag(), "info certId " + ccinfo.certId.get());
        // The signed-in user decides whether a private key is decrypted for an archived
        // certificate and whether the result is cached locally.
        String currentUser = UserCredential.load(ctx).user.get();

        // Only archived RSA or X509 certificates belonging to the signed-in user have their
        // protected private key decrypted before decoding. The user comparison ignores case.
        // decryptProtectedPrivateKey returns null on any failure, which replaces certData.
        if (isArchivedCert && user.equalsIgnoreCase(currentUser) && (ccinfo.certType.get().equalsIgnoreCase(CloakCertType.RSA.toString()) || ccinfo.certType.get().equalsIgnoreCase(CloakCertType.X509.toString()))) {
            ccinfo.certData.set(decryptProtectedPrivateKey(ctx, ccinfo.certData.get()));
        }

        // Checks the expiry held on the server record. The decoded Certificate's own expiry is
        // checked separately after decoding.
        if (ccinfo.isExpired()) {
            Log.w(LogUtil.getTag(), "Expired remote cloak cert.");
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }

        // A payload that fails to decode into a Certificate is treated as not found.
        Certificate cert = JsonUtil.fromJson(Certificate.class, ccinfo.certData.get());
        if (cert == null) {
            Log.w(LogUtil.getTag(), "Unable to find/decode remote certificate.");
            throw new ServiceException(ServiceError.CERTIFICATE_NOT_FOUND);
        }

        if (cert.checkExpired()) {
            Log.w(LogUtil.getTag(), "Expired remote cert.");
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }

        //Set the cloak cert id
        cert.setId(ccinfo.certId.get());
        // The id comes from the server record and overrides whatever the decoded payload holds, so
        // later lookups by id match the cached row.
        Log.d(LogUtil.getTag(), "In getCert certId: " + ccinfo.certId.get());

        // Caches only certificates that belong to the signed-in user, carry a private key and are
        // not archived. Public-only or archived certificates therefore go back to the server on
        // each call. certData is saved as received.
        Boolean hasPrivateKey = !ccinfo.publicKeyOnly.get();
        if (user.equals(currentUser) && hasPrivateKey && !isArchivedCert) {
            Log.d(LogUtil.getTag(), "saving cert info: " + ccinfo.certType);
            saveCertificate(ctx, user, ccinfo);
        }

        if (cert.checkExpired()) {
            Log.w(LogUtil.getTag(), "Expired remote cert.");
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }

        return cert;
    }

    /**
     * Returns null whenever nothing usable is stored, which makes getCert fall back to the server.
     * The third lookup argument is false, so expired rows are not accepted. The fourth argument is
     * true only when the signed-in user's own certificate is wanted.
     */
    public static Certificate getLocalCert(Context ctx, String user, String certId) {
        Log.d(LogUtil.getTag(), "getLocalCert, user: " + user + " certId: " + certId);

        if (!TextUtil.isEmpty(certId)) {
            certId = certId.toLowerCase(Locale.getDefault());
        }
        String cUser = UserCredential.load(ctx).user.get();
        boolean publicOnly = !TextUtil.equal(cUser, user);
        Log.d(LogUtil.getTag(), "getLocalCert, currentUser: " + cUser + " publicOnly: " + publicOnly);
        CloakCert cc;
        // A lookup by id does not pass the private-key flag. The key-type check below rejects a
        // public-only row for the signed-in user.
        if (certId == null) {
            cc = CloakCerts.findLatest(ctx, user, false, !publicOnly);
        } else {
            cc = CloakCerts.find(ctx, user, certId, false);
        }

        if (cc == null) {
            Log.d(LogUtil.getTag(), "getLocalCert, unable to find local CloakCert");
            return null;
        }

        Certificate localCert = null;

        if (cc != null) {
            Log.d(LogUtil.getTag(), "getLocalCert found local CloakCert");

            // Decrypts the protected private key of the signed-in user's RSA or X509 row. This
            // changes only the loaded object; nothing is written back to the database here.
            if (user.equalsIgnoreCase(cUser) && (cc.certType.equalsIgnoreCase(CloakCertType.RSA.toString()) || cc.certType.equalsIgnoreCase(CloakCertType.X509.toString()))) {
                cc.certData.set(decryptProtectedPrivateKey(ctx, cc.certData.get()));
            }
            localCert = JsonUtil.fromJson(Certificate.class, cc.certData.get());
        }

        if (localCert != null) {
            // For the signed-in user a private key type is required. For example, a row that
            // decodes to RSA_PUBLIC returns null so that getCert asks the server for the private
            // certificate. Other users' certificates may hold any key type.
            if (!publicOnly &&
                    localCert.getKey().getKeyType() != CryptoKeyType.PGP_SECRET &&
                    localCert.getKey().getKeyType() != CryptoKeyType.X509_PRIVATE &&
                    localCert.getKey().getKeyType() != CryptoKeyType.RSA_PRIVATE
            ) {
                // Private key required but only public key is found in db.
                Log.w(LogUtil.getTag(), "Private key required but only public key is found in db.");
                return null;
            }

            Log.w(LogUtil.getTag(), "Has local cert: " + localCert.getUserId());
        }

        return localCert;

    }


    /**
     * Stores a server record field by field. certData is kept exactly as received, so protected
     * private keys stay encrypted and are decrypted on each read by getLocalCert or
     * getLocalCloakCert. Save failures are reported with LocalError.CLIENT_IO_EXCEPTION.
     */
    public static void saveCertificate(Context ctx, String user, CloakCertInfo info) {
        CloakCert clkCert = new CloakCert();
        clkCert.user.set(user);
        clkCert.certId.set(info.certId);
        clkCert.publicKeyOnly.set(info.publicKeyOnly);
        clkCert.certType.set(info.certType);
        clkCert.certData.set(info.certData);
        clkCert.expiresAt.set(info.expiresAt);
        clkCert.status.set(info.status.asString());
        clkCert.createdAt.set(info.createdAt);
        QueryHelper.saveOrThrow(ctx, clkCert, LocalError.CLIENT_IO_EXCEPTION);
    }

    /**
     * Stores a Certificate held in memory. publicKeyOnly comes from the key type: PGP_PUBLIC,
     * X509_PUBLIC or RSA_PUBLIC give true, and any other type gives false. certType stays unset
     * when the certificate type is none of the three handled ones. No expiry is set, status is
     * ENABLED and createdAt is the current time.
     */
    public static void saveCertificate(Context ctx, String user, Certificate cert, String certId) {
        CloakCert cc = new CloakCert();
        cc.user.set(user);
        cc.certId.set(certId);
        cc.publicKeyOnly.set(cert.getKey().getKeyType() == CryptoKeyType.PGP_PUBLIC ||
                cert.getKey().getKeyType() == CryptoKeyType.X509_PUBLIC ||
                cert.getKey().getKeyType() == CryptoKeyType.RSA_PUBLIC);
        if (cert.getCertType() == CertType.OPENPGP) {
            cc.certType.set(CloakCertType.OPENPGP);
        } else if (cert.getCertType() == CertType.X509) {
            cc.certType.set(CloakCertType.X509);
        } else if (cert.getCertType() == CertType.RSA) {
            cc.certType.set(CloakCertType.RSA);
        }

        Log.d(LogUtil.getTag(), "cert encodedKey cryptoKeyType " + cert.getKey().getKeyType());
        Log.d(LogUtil.getTag(), "cert encodedKey length " + cert.getKey().getEncodedKey().length);
        // The whole Certificate is serialized as it is, so its key material is stored in the same
        // form the object holds it.
        String cdata = JsonUtil.toJsonString(cert);
        cc.certData.set(cdata);
        cc.status.set(EntityStatus.ENABLED);
        cc.createdAt.set(new Date());
        QueryHelper.saveOrThrow(ctx, cc, LocalError.CLIENT_IO_EXCEPTION);
    }


    /**
     * Requests the local storage keys from the server on every call and uses the first one. It
     * caches that key's id and data in SettingsManager so unsecureCloakCertData can decrypt later
     * without a network call. Returns null on a failed response, an empty key list or an
     * encryption error.
     */
    public static String secureCloakCertData(Context ctx, String certStr) {
        // Encrypts certStr with the user's local storage key, caching that key locally
        String uId = UserCredential.load(ctx).user.get();
        ApiClient api = ApiManager.getInstance(ctx).getClient();

        GetUserLocalStorageKeyRequest rq = new GetUserLocalStorageKeyRequest(ctx);
        rq.userId.set(uId);
        GetUserLocalStorageKeyResponse r = new GetUserLocalStorageKeyResponse();
        api.getResponse(rq, r);

        if (!r.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving user localstorage keys from server: " + r.errorMessage);
            return null;
        }

        List<ResourceKeyInfo> keyList = new ArrayList<ResourceKeyInfo>();
        keyList = r.keys.get();

        // An empty key list skips encryption and falls through to the null return below.
        if (keyList.size() > 0) {
            Log.d(LogUtil.getTag(), "Received " + keyList.size() + " keys");
            ResourceKey newResKey = new ResourceKey(ResourceType.USER_LOCALSTORAGE, uId, keyList.get(0));
            //Saving user localstorage keyid and key in local cache
            SettingsManager.setUserLocalStorageKeyId(ctx, newResKey.keyId.get());
            SettingsManager.setUserLocalStorageKey(ctx, newResKey.data.get());

            // The data is encrypted with AES-CBC under the first key and returned as Base64, which
            // is the form unsecureCloakCertData decodes.
            byte[] k = newResKey.data.asBytes();
            String encString = null;
            byte[] certByte = certStr.getBytes(Charset.forName("UTF-8"));
            try {
                byte[] encrypted = AesCipher.cbc().encrypt(certByte).withKey(k).asBytes();
                encString = TextUtil.asBase64(encrypted);
            } catch (Exception ex) {
                Log.w(LogUtil.getTag(), "Error encrypting in secureCloakCertData", ex);
            }

            return encString;
        }

        Log.d(LogUtil.getTag(), "No keys returned by server.");
        return null;
    }

    /**
     * Reverses secureCloakCertData. A cached key is used directly with no network call. Otherwise
     * the server is asked for the key matching the cached key id, or with an empty id set when no
     * id is cached. Returns null when no key can be obtained or decryption fails.
     */
    public static String unsecureCloakCertData(Context ctx, String encCertStr) {
        // Decrypts encCertStr with the user's local storage key
        String uId = UserCredential.load(ctx).user.get();
        byte[] k;
        String decString = null;

        String userLocalStorageKey = SettingsManager.getUserLocalStorageKey(ctx);
        // The cached key is stored as text and Base64-decoded in the else branch. The server path
        // caches only the key data, not its id.
        if (TextUtil.isEmpty(userLocalStorageKey)) {
            // get local storage key from api and cache it
            String localstorageKeyId = SettingsManager.getUserLocalStorageKeyId(ctx);
            Set<String> keyIdSet = new HashSet<>();
            if (localstorageKeyId != null) {
                keyIdSet.add(localstorageKeyId);
            }

            ApiClient api = ApiManager.getInstance(ctx).getClient();
            GetUserLocalStorageKeyRequest rq = new GetUserLocalStorageKeyRequest(ctx);
            rq.userId.set(uId);
            rq.keyIds.set(keyIdSet);
            GetUserLocalStorageKeyResponse r = new GetUserLocalStorageKeyResponse();
            api.getResponse(rq, r);

            if (!r.isOk()) {
                Log.w(LogUtil.getTag(), "Failed to retrieving user localstorage keys from server: " + r.errorMessage);
                return null;
            }

            List<ResourceKeyInfo> keyList = new ArrayList<ResourceKeyInfo>();
            keyList = r.keys.get();

            if (keyList.size() <= 0) {
                Log.d(LogUtil.getTag(), "No keys returned by server.");
                return null;
            }

            Log.d(LogUtil.getTag(), "Received " + keyList.size() + " keys");
            ResourceKey newResKey = new ResourceKey(ResourceType.USER_LOCALSTORAGE, uId, keyList.get(0));
            String keyId = newResKey.keyId.get();
            k = newResKey.data.asBytes();

            SettingsManager.setUserLocalStorageKey(ctx, newResKey.data.get());

        } else {
            k = TextUtil.fromBase64(userLocalStorageKey);
        }

        // encCertStr must be the Base64 AES-CBC output produced by secureCloakCertData under the
        // same key. A wrong key or corrupt data ends in the catch and returns null.
        byte[] encByte = TextUtil.fromBase64(encCertStr);
        try {
            byte[] decrypted = AesCipher.cbc().decrypt(encByte).withKey(k).asBytes();
            decString = new String(decrypted, "UTF-8");
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Error decrypting in unsecureCloakCertData", ex);
        }

        return decString;

    }

    /**
     * Encrypts the UTF-8 bytes of the private key with the first clkcert key the server returns.
     * It pairs the Base64 ciphertext with that key's id so unsecureRSAPrivateKeyData can request
     * the same key later. Nothing is cached. Returns null on a failed response, no keys or an
     * encryption error.
     */
    public static SecuredKeyWrapper secureRSAPrivateKeyData(Context ctx, String privateKeyStr) {
        // Returns the secured key identified by resourcekeyId and encPrivateKeyStr
        byte[] privateKeyByte = TextUtil.asUtf8(privateKeyStr);
        Log.d(LogUtil.getTag(), "privateKey uft8 " + privateKeyByte);
        String uId = UserCredential.load(ctx).user.get();
        ApiClient api = ApiManager.getInstance(ctx).getClient();
        Log.d(LogUtil.getTag(), "secureRSAPrivateKeyData ctx " + ctx);
        GetUserClkCertKeyRequest rq = new GetUserClkCertKeyRequest(ctx);
        rq.userId.set(uId);
        GetUserClkCertKeyResponse r = new GetUserClkCertKeyResponse();
        api.getResponse(rq, r);

        if (!r.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving user clkcert keys from server: " + r.errorMessage);
            return null;
        }
        List<ResourceKeyInfo> keyList = new ArrayList<ResourceKeyInfo>();
        keyList = r.keys.get();
        if (keyList.size() > 0) {
            Log.d(LogUtil.getTag(), "Received " + keyList.size() + " keys");
            ResourceKey newResKey = new ResourceKey(ResourceType.USER_CLKCERT, uId, keyList.get(0));
            String newresourcekeyId = newResKey.keyId.get();
            byte[] k = newResKey.data.asBytes();
            String encPrivateKey = null;
            try {
                byte[] encrypted = AesCipher.cbc().encrypt(privateKeyByte).withKey(k).asBytes();
                encPrivateKey = TextUtil.asBase64(encrypted);
                SecuredKeyWrapper securedPrivateKeyData = new SecuredKeyWrapper(newresourcekeyId, encPrivateKey);
                return securedPrivateKeyData;
            } catch (Exception ex) {
                Log.w(LogUtil.getTag(), "Error encrypting in secureRSAPrivateKeyData", ex);
                return null;
            }
        }

        Log.d(LogUtil.getTag(), "No keys returned by server.");
        return null;
    }

    /**
     * Expects JSON whose "key" object holds "encodedKey". That value is Base64 of a second JSON
     * object carrying "privateKey", which is Base64 AES-CBC ciphertext, and "resid", the id of the
     * clkcert key. The method fetches that key, decrypts the private key and rebuilds both layers
     * with the plaintext in place. It returns null after logging on any failure.
     */
    public static String decryptProtectedPrivateKey(Context ctx, String data) {
        String decCCinfo = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            //Convert json string to object
            @SuppressWarnings("unchecked")
            Map<String, Object> srcMap = mapper.readValue(data, Map.class);
            LinkedHashMap<String, String> subMap = (LinkedHashMap<String, String>) srcMap.get("key");
            String encodedKeyStr = subMap.get("encodedKey");
            byte[] encodedKeyData = TextUtil.fromBase64(encodedKeyStr);
            String encodedKeyDataStr = new String(encodedKeyData, StandardCharsets.UTF_8);
            Log.d(LogUtil.getTag(), "encodedKeyData " + encodedKeyData);

            Map<String, Object> ekMap = mapper.readValue(encodedKeyDataStr, Map.class);
            String encPrivateKeyStr = (String) ekMap.get("privateKey");
            byte[] encPrivateKeyData = TextUtil.fromBase64(encPrivateKeyStr);

            String keyIdStr = (String)ekMap.get("resid");
            // The UUID parse only validates resid. A malformed id throws IllegalArgumentException,
            // which the final catch turns into a null return.
            UUID keyId = UUID.fromString(keyIdStr);
            Log.d(LogUtil.getTag(), "keyIdStr " + keyIdStr);
            Log.d(LogUtil.getTag(), "keyId " + keyId);

            // getClkCertResourceKey returns null on failure or when no key comes back.
            // key.getData() then throws, and the generic catch returns null.
            ResourceKeyInfo key = getClkCertResourceKey(ctx, keyIdStr);
            byte[] e = TextUtil.fromBase64(key.getData());

            Log.d(LogUtil.getTag(), "In decryptProtectedPrivateKey bf decrypt encPrivateKeyData " + encPrivateKeyData.length);
            Log.d(LogUtil.getTag(), "In decryptProtectedPrivateKey bf decrypt e " + e.length);
            byte[] dec = AesCipher.cbc().decrypt(encPrivateKeyData).withKey(e).asBytes();
            Log.d(LogUtil.getTag(), "In decryptProtectedPrivateKey af decrypt dec " + dec.length);
            String decStrUtf8 = new String(dec, StandardCharsets.UTF_8);

            //Now reassembling the data
            ekMap.put("privateKey", decStrUtf8);
            // After this, "privateKey" holds the decrypted text rather than Base64 ciphertext. The
            // inner JSON is Base64-encoded again so the outer layout matches what Certificate
            // decoding expects.
            subMap.put("encodedKey", TextUtil.asBase64(new ObjectMapper().writeValueAsString(ekMap).getBytes(StandardCharsets.UTF_8)));
            srcMap.put("key", subMap);
            decCCinfo = new ObjectMapper().writeValueAsString(srcMap);

        } catch (JsonParseException e) {
            Log.e(LogUtil.getTag(), "Error parsing json strings in decryptProtectedPrivateKey", e);
        } catch (JsonMappingException e) {
            Log.e(LogUtil.getTag(), "Error mapping json in decryptProtectedPrivateKey", e);
        } catch (JsonProcessingException e) {
            Log.e(LogUtil.getTag(), "Error processing json in decryptProtectedPrivateKey", e);
        } catch (IOException e) {
            Log.e(LogUtil.getTag(), "Error reading values in decryptProtectedPrivateKey", e);
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Error decrypting in decryptProtectedPrivateKey", e);
        }
        return decCCinfo;
    }

    /**
     * Reverses secureRSAPrivateKeyData. It asks the server for the key with id resKeyId, or sends
     * an empty id set when resKeyId is null. It decrypts with the first key returned and reads the
     * result as UTF-8. Returns null on a failed response, no keys, bad Base64 or a decryption
     * error.
     */
    public static String unsecureRSAPrivateKeyData(Context ctx, String resKeyId, String encPrivateKeyStr) {
        // Returns the private key decrypted with the user's clkcert key identified by resKeyId

        String uId = UserCredential.load(ctx).user.get();

        Set<String> keyIdSet = new HashSet<>();
        if(resKeyId != null) {
            keyIdSet.add(resKeyId);
        }

        ApiClient api = ApiManager.getInstance(ctx).getClient();
        GetUserClkCertKeyRequest rq = new GetUserClkCertKeyRequest(ctx);
        rq.userId.set(uId);
        rq.keyIds.set(keyIdSet);

        GetUserClkCertKeyResponse r = new GetUserClkCertKeyResponse();
        api.getResponse(rq, r);

        if (!r.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving user clkcert keys from server: " + r.errorMessage);
            return null;
        }

        List<ResourceKeyInfo> keyList = new ArrayList<ResourceKeyInfo>();
        keyList = r.keys.get();

        if (keyList.size() > 0) {
            Log.d(LogUtil.getTag(), "Received " + keyList.size() + " keys");
            ResourceKey newResKey = new ResourceKey(ResourceType.USER_CLKCERT, uId, keyList.get(0));
            byte[] k = newResKey.data.asBytes();

            try {
                byte[] encPrivateKeyByte = TextUtil.fromBase64(encPrivateKeyStr);
                byte[] decrypted = AesCipher.cbc().decrypt(encPrivateKeyByte).withKey(k).asBytes();
                String s = new String(decrypted, StandardCharsets.UTF_8);
                return s;

            } catch (Exception ex) {
                Log.w(LogUtil.getTag(), "Error decrypting in unsecureRSAPrivateKeyData", ex);
                return null;
            }
        }

        Log.d(LogUtil.getTag(), "No keys returned by server.");
        return null;

    }


    /**
     * Returns the first clkcert key the server sends for the given id, or sends an empty id set
     * when the id is null. Returns null on a failed response or an empty list.
     * decryptProtectedPrivateKey relies on this null to abandon decryption.
     */
    public static ResourceKeyInfo getClkCertResourceKey(Context ctx, String resKeyId) {
        String uId = UserCredential.load(ctx).user.get();

        ResourceKeyInfo keyObject;

        Set<String> keyIdSet = new HashSet<>();
        if(resKeyId != null) {
            keyIdSet.add(resKeyId);
        }

        ApiClient api = ApiManager.getInstance(ctx).getClient();
        GetUserClkCertKeyRequest rq = new GetUserClkCertKeyRequest(ctx);
        rq.userId.set(uId);
        rq.keyIds.set(keyIdSet);

        GetUserClkCertKeyResponse r = new GetUserClkCertKeyResponse();
        api.getResponse(rq, r);

        if (!r.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving user clkcert keys from server: " + r.errorMessage);
            return null;
        }

        List<ResourceKeyInfo> keyList = new ArrayList<ResourceKeyInfo>();
        keyList = r.keys.get();

        if (keyList.size() > 0) {
            Log.d(LogUtil.getTag(), "Received " + keyList.size() + " keys");
            keyObject = keyList.get(0);
        } else {
            Log.d(LogUtil.getTag(), "No keys returned by server.");
            return null;
        }

        return keyObject;
    }

    /**
     * Local-only lookup that returns the raw record as CloakCertInfo, or null when no row matches.
     * Unlike getLocalCert, it checks neither expiry nor key type itself. The caller decides
     * whether expired rows are accepted and whether private keys are decrypted. decryptPrivateKey
     * is unboxed, so a null value fails once a row is found.
     */
    public static CloakCertInfo getLocalCloakCert(Context ctx, String user, String certId, Boolean decryptPrivateKey, Boolean acceptExpiredCert) {

        //get private key only if self
        String currentUser = UserCredential.load(ctx).user.get();
        Log.d(LogUtil.getTag(), "In getLocalCloakCert user " + user + " currentUser " + currentUser);

        boolean publicOnly = !TextUtil.equal(currentUser, user);
        Log.d(LogUtil.getTag(), "In getLocalCloakCert publicOnly " + publicOnly);
        CloakCert cc;
        if (certId == null) {
            cc = CloakCerts.findLatest(ctx, user, acceptExpiredCert, !publicOnly);
        } else {
            cc = CloakCerts.find(ctx, user, certId, acceptExpiredCert);
        }

        CloakCertInfo ccinfo = null;

        if (cc != null) {
            Log.d(LogUtil.getTag(), "getLocalCloakCert found local CloakCert");
            // Decryption applies only when requested, and only to the signed-in user's RSA or X509
            // rows. A decryption failure leaves null certData in the returned info.
            if (decryptPrivateKey && user.equalsIgnoreCase(currentUser) && (cc.certType.equalsIgnoreCase(CloakCertType.RSA.toString()) || cc.certType.equalsIgnoreCase(CloakCertType.X509.toString()))) {
                cc.certData.set(decryptProtectedPrivateKey(ctx, cc.certData.get()));
            }
            ccinfo = cc.toInfo();

            Log.d(LogUtil.getTag(), "In getLocalCloakCert ccinfo certId " + ccinfo.certId.get());
        }
        return ccinfo;
    }
}
