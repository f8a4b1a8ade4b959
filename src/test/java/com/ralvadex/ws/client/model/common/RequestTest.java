/*
 * Builds requests by hand and checks what ApiClient relies on before sending them.
 * computeSignature fills the user and token fields and an HMAC-SHA256 signature over the request's
 * field values. Session requests are keyed by the session token, and app requests by the service
 * API's app secret. validate then refuses requests the server would turn down, and HttpInfo splits
 * fields between the URL path, the query and the body. Fixed timestamps, nonces and ids make the
 * expected signed text reproducible.
 */
package com.ralvadex.ws.client.model.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvadex.cloak.TestApplication;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.ServiceApi;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.file.accesskey.GetAccessKeyRequest;
import com.ralvadex.ws.client.model.file.accesskey.UploadAccessKeyRequest;
import com.ralvadex.ws.client.model.reg.SendPasswordResetCodeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signing, validating and addressing a request as ApiClient does before it sends one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RequestTest {

    /**
     * Fixed ids in UUID form, so the expected URLs and signed text can be written out in full.
     */
    private static final String FILE_ID = "6f1c3c3e-1a2b-11ee-be56-0242ac120002";
    private static final String KEY_ID = "7a2d4d4f-1a2b-11ee-be56-0242ac120002";
    private static final String TOKEN_ID = "8b3e5e50-1a2b-11ee-be56-0242ac120002";
    /**
     * The session token, 32 bytes of UTF-8 text, which serves as the HMAC key for session
     * requests.
     */
    private static final byte[] TOKEN = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();

    private static UserCredential session() {
        // The stored user is given in mixed case, so the tests can check that the request carries
        // it lower-cased.
        UserCredential cred = new UserCredential();
        cred.authMethod.set(AuthMethod.PASSWORD);
        cred.user.set("Ann@Example.com");
        cred.authTokenId.set(TOKEN_ID);
        cred.authToken.set(TOKEN);
        return cred;
    }

    /**
     * The request is returned unsigned; each test calls computeSignature itself, or leaves it out
     * to test validation.
     */
    private GetAccessKeyRequest accessKeyRequest() {
        GetAccessKeyRequest req = new GetAccessKeyRequest(context);
        req.fileId.set(FILE_ID);
        req.keyId.set(KEY_ID);
        req.timestamp.set(1700000000000L);
        req.nonce.set("5eed");
        return req;
    }

    /**
     * Computes the expected signature independently of the request code, with the JDK's HmacSHA256
     * over the UTF-8 bytes of the text.
     */
    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSessionRequestIsSignedWithTheSessionTokenOverItsFieldsInNameOrder() throws Exception {
        GetAccessKeyRequest req = accessKeyRequest();
        req.computeSignature(session());
        // validate passes only on a signed request with a valid user and token; the unsigned one
        // at the start of the validation test fails.
        req.validate();

        assertEquals("ann@example.com", req.user.get());
        assertEquals(TOKEN_ID, req.tokenId.get());
        // The signed text is the field values joined with no separator, in the order written here,
        // ending in the literal "1". The timestamp 1700000000000 is signed as its decimal text.
        String signed = req.appId.get() + req.appName.get() + req.appVersion.get() + FILE_ID + KEY_ID + "5eed"
                + req.osType.get() + req.osVersion.get() + "1700000000000" + TOKEN_ID + "ann@example.com" + "1";
        assertArrayEquals(hmac(TOKEN, signed), req.signature.asBytes());
    }

    @Test
    public void anAppRequestIsSignedWithTheAppSecretWhichItNeverSends() throws Exception {
        ServiceApi api = ApiManager.getInstance(context).getServiceApi();
        SendPasswordResetCodeRequest req = new SendPasswordResetCodeRequest(context);
        req.email.set("ann@example.com");
        req.deviceType.set("phone");
        req.timestamp.set(5L);
        req.nonce.set("n");
        req.computeSignature(session());
        req.validate();

        // An app request carries no user, even though signing was given a session.
        assertEquals("", req.user.orElse(""));
        // The values are joined in the same way, here with device type before email and the
        // timestamp 5 signed as "5".
        String signed = req.appId.get() + req.appName.get() + req.appVersion.get() + "phone" + "ann@example.com" + "n"
                + req.osType.get() + req.osVersion.get() + "5" + "1";
        assertArrayEquals(hmac(api.appSecret.asBytes(), signed), req.signature.asBytes());
        HttpInfo http = new HttpInfo().withRequest(req).withServiceApi(api);
        // The secret keys the signature, but the encoded payload must not carry it.
        assertFalse(http.getPayload().contains("app_secret"));
        assertEquals(api.getServiceUrl() + "/registration/password-reset", http.getUrl().toString());
    }

    @Test
    public void validationRejectsWhatTheServerWouldRefuse() {
        // Validating without signing first fails locally with CLIENT_INVALID_INPUT.
        assertError(LocalError.CLIENT_INVALID_INPUT, accessKeyRequest());

        UserCredential notAnEmail = session();
        // A user name that is not an email address is refused as INVALID_USER.
        notAnEmail.user.set("ann");
        GetAccessKeyRequest byName = accessKeyRequest();
        byName.computeSignature(notAnEmail);
        assertError(ServiceError.INVALID_USER, byName);

        UserCredential randomToken = session();
        // A token id unlike the fixed one is refused as INVALID_SESSION.
        randomToken.authTokenId.set(UUID.randomUUID().toString());
        GetAccessKeyRequest req = accessKeyRequest();
        req.computeSignature(randomToken);
        assertError(ServiceError.INVALID_SESSION, req);
    }

    private static void assertError(ServiceError expected, Request req) {
        // The error is thrown as a ServiceException, and its error code is what is compared.
        ServiceException e = assertThrows(ServiceException.class, req::validate);
        assertEquals(expected, e.getServiceError());
    }

    @Test
    public void pathFieldsGoIntoTheUrlAndTheRestIntoTheQueryOrBody() throws Exception {
        ServiceApi api = ServiceApi.fromString("http://127.0.0.1:8080/api");
        GetAccessKeyRequest get = accessKeyRequest();
        get.computeSignature(session());
        HttpInfo http = new HttpInfo().withRequest(get).withServiceApi(api);
        String url = http.getUrl().toString();
        // The file and key ids fill the path; everything up to and including the '?' must match,
        // and the query after it is checked separately.
        assertEquals("http://127.0.0.1:8080/api/1/files/" + FILE_ID + "/access_keys/" + KEY_ID + "?", url.substring(0, url.indexOf('?') + 1));
        // The '@' of the user is percent-encoded as %40 in the query.
        assertTrue(url.contains("user=ann%40example.com"));
        // Values already placed in the path are not repeated as query parameters.
        assertFalse(url.contains("file_id=") || url.contains("key_id="));
        assertEquals("GET", http.getMethod());

        UploadAccessKeyRequest post = new UploadAccessKeyRequest(context);
        post.fileId.set(FILE_ID);
        post.data.set(new byte[] {1, 2, 3});
        HttpInfo postHttp = new HttpInfo().withRequest(post).withServiceApi(api);
        assertEquals("http://127.0.0.1:8080/api/1/files/" + FILE_ID + "/access_keys", postHttp.getUrl().toString());
        // A POST puts its fields in the body; the bytes 1, 2, 3 encode as Base64 "AQID".
        assertTrue(postHttp.getPayload().contains("data=AQID"));

        UploadAccessKeyRequest noFile = new UploadAccessKeyRequest(context);
        // Without a file id the path cannot be built, so withRequest itself throws
        // CLIENT_NO_URI_PARAM.
        ServiceException e = assertThrows(ServiceException.class, () -> new HttpInfo().withRequest(noFile));
        assertEquals(LocalError.CLIENT_NO_URI_PARAM, e.getServiceError());
    }
}
