/*
 * Drives each sign-in route from the cover or login screen to the main screen, with every
 * provider's answer injected where the platform or the SDK would deliver it. The Before hook
 * routes Facebook Graph and Dropbox account AsyncTasks into the held list, and the tests answer
 * them later through answerGraph or pending. Screens live in the task list and are moved the way
 * Android would move them by launch and open. landsOnMain checks the saved credential and then
 * proves that it signs the user in again after expiry. signsOutWhenIdle advances the clock past
 * LOCK_TIMEOUT and follows the sign-out back to the cover screen. Static SDK and shadow state is
 * reset after each test.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.box.androidsdk.content.models.BoxSession;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.userscommon.AccountType;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.LoginActivity;
import com.ralvadex.cloak.ui.SignupActivity;
import com.ralvadex.common.R;
import com.ralvadex.oauth.AppleHelper;
import com.ralvadex.oauth.BoxSessionHelper;
import com.ralvadex.oauth.GetCurrentDropboxAccountTask;
import com.ralvadex.oauth.GoogleHelper;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.util.Constants;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.UserCredential;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Joining and signing in with Google, Facebook, Dropbox, Box, Apple and the enterprise
 * token app. Each provider's answer comes in where Android or the provider's SDK delivers it; the calls
 * the Facebook and Dropbox SDKs would send to their hosts are held and answered here.
 */
@Config(shadows = {SignInJobsTest.TokenApp.class, SignInJobsTest.PlayServices.class},
        instrumentedPackages = "com.google.android.gms.common")
public class SignInJobsTest extends AppTestBase {

    /** Inactivity (ms) after which the free account's users are signed out, in these tests. */
    private static final long LOCK_TIMEOUT = 600000;

    /** The screens of the task, oldest first. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    /** The calls the Facebook and Dropbox SDKs started, held instead of run. */
    private final List<Runnable> held = new ArrayList<>();

    // Runs before each test. Every AsyncTask's work reaches the executor set here, so the test
    // decides when, and with what, the two SDK lookups complete. All other work still runs on the
    // normal thread pool.
    @Before
    public void lockAfterInactivityAndHoldTheSdkCalls() {
        // Uses the same value signsOutWhenIdle later idles for, so that wait is long enough to
        // trigger the sign-out.
        server.setAccountConfig("default", "screen_lock_timeout", Long.toString(LOCK_TIMEOUT));
        ShadowPausedAsyncTask.overrideExecutor(call -> {
            Object owner = owner(call);
            // owner returns null for work without a task, and null fails both instanceof checks,
            // so that work runs normally.
            if (owner instanceof GraphRequestAsyncTask || owner instanceof GetCurrentDropboxAccountTask) {
                held.add(call);
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(call);
            }
        });
    }

    @After
    public void forgetProviders() {
        // Closes every screen still in the task. The lines after it reset static state that would
        // otherwise carry over into the next test.
        task.forEach(ActivityController::close);
        server.setAccountConfig("default", "screen_lock_timeout", "0");
        // Passing null gives AsyncTask back its default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        AccessToken.setCurrentAccessToken(null);
        AuthActivity.result = null;
        BoxSession.USER_LOGIN = null;
        TokenApp.answer = null;
    }

    @Test
    public void joinWithGoogleFromTheSignUpScreen() throws Exception {
        CoverActivity cover = launch(CoverActivity.class);
        click(cover, R.id.button_to_join_now);
        SignupActivity signup = open(cover, SignupActivity.class);
        click(signup, R.id.button_google_sign_in);
        LoginActivity login = open(signup, LoginActivity.class);
        // The login screen started the Google sign-in on its own, carrying on the choice made on
        // the sign-up screen, so its next started intent is the one to answer.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                googleAnswer("jo@example.com", idToken(GoogleHelper.JWT_ISSUER, "jo@example.com")));
        // Signing in, the automatic re-sign-in and the idle sign-out all pass here, ending on the
        // cover screen.
        CoverActivity signedOut = signsOutWhenIdle(landsOnMain(login, "jo@example.com", AuthMethod.JWT));
        // the choice made on the sign-up screen is used once: the next login screen waits for the user
        click(signedOut, R.id.button_to_sign_in);
        assertNull(shadowOf(open(signedOut, LoginActivity.class)).getNextStartedActivity());
    }

    @Test
    public void logInWithGoogle() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.button_google_sign_in);
        // Kept so the stored credential can be compared with exactly what Google returned.
        String idToken = idToken(GoogleHelper.JWT_ISSUER, "gail@example.com");
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                googleAnswer("gail@example.com", idToken));
        MainActivity main = landsOnMain(login, "gail@example.com", AuthMethod.JWT);
        // For Google the credential keeps the raw ID token in jwtClaims.
        assertEquals(idToken, SettingsManager.getCredential(app).jwtClaims.get());
        signsOutWhenIdle(main);
    }

    @Test
    public void logInWithFacebook() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.button_facebook_sign_in);
        // The intent the Facebook SDK started; its bundle extra carries the login request that the
        // result must echo.
        Intent facebook = shadowOf(login).getNextStartedActivity();
        // The token is valid for one hour, and its user id matches the id in the Graph answer
        // below.
        AccessToken token = new AccessToken("fb-token-fay", FacebookSdk.getApplicationId(), "1001", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null);
        // Registers this token and profile with the test server before the result arrives.
        server.addOAuthUser("facebook", token.getToken(), "fay@example.com", "Fay Fox");
        // Delivers the result the way FacebookActivity returns it: a LoginClient.Result built
        // around the SDK's own request and the token.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result",
                facebookResult(facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), token)));
        // Running the main looper lets the SDK start its profile Graph request, which the Before
        // hook holds.
        shadowOf(Looper.getMainLooper()).idle();
        answerGraph(request -> "{\"id\":\"1001\",\"email\":\"fay@example.com\",\"first_name\":\"Fay\",\"last_name\":\"Fox\"}");
        MainActivity main = landsOnMain(login, "fay@example.com", AuthMethod.OAUTH);
        assertEquals(token.getToken(), SettingsManager.getCredential(app).oauthToken.get());
        signsOutWhenIdle(main);
        // After sign-out only the permissions request is answered, with success; any other held
        // request stays held.
        answerGraph(request -> request.getGraphPath().contains("permissions") ? "{\"success\":true}" : null);
        // Sign-out must have cleared the SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void logInWithDropbox() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.button_dropbox_sign_in);
        // The login screen started the Dropbox SDK's AuthActivity, which is now opened as a
        // controller.
        ActivityController<AuthActivity> dropbox = next(login, AuthActivity.class);
        // Idling lets AuthActivity start its browser intent, whose query carries the state.
        shadowOf(Looper.getMainLooper()).idle();
        // The redirect must return the same state, or it is not accepted as an answer to this
        // request.
        String state = shadowOf(dropbox.get()).getNextStartedActivity().getData().getQueryParameter("state");
        server.addOAuthUser("dropbox", "dbx-token-dan", "dan@example.com", "Dan Dee");
        // The redirect reaches AuthActivity as a new intent, with the token given as
        // oauth_token_secret.
        dropbox.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-loopbackdropboxkey://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=dbx-token-dan&uid=2002&state=" + state)));
        task.get(task.size() - 1).pause().resume(); // back from Dropbox on the login screen
        // The SDK's account lookup was held rather than run. The test takes it off the list and
        // completes its callback itself with a made-up account.
        GetCurrentDropboxAccountTask account = pending(GetCurrentDropboxAccountTask.class);
        ((GetCurrentDropboxAccountTask.Callback) field(account, "callback")).onComplete(new FullAccount(
                "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc", new Name("Dan", "Dee", "Dan", "Dan Dee", "DD"), "dan@example.com",
                true, false, "en", "https://db.tt/dan", false, AccountType.BASIC, new UserRootInfo("3235641", "3235641")));
        MainActivity main = landsOnMain(login, "dan@example.com", AuthMethod.OAUTH);
        signsOutWhenIdle(main);
    }

    @Test
    public void logInWithBox() {
        LoginActivity login = loginScreen();
        // Set before the click, so the Box session finds a login. It is a static of the Box SDK,
        // and After resets it.
        BoxSession.USER_LOGIN = "bo@example.com";
        click(login, R.id.button_box_sign_in);
        // The session now holds an access token, and the server is told to accept that token for
        // the user.
        String token = BoxSessionHelper.getInstance(app).getSession().getAuthInfo().accessToken();
        server.addOAuthUser("box", token, "bo@example.com", "Bo");
        MainActivity main = landsOnMain(login, "bo@example.com", AuthMethod.OAUTH);
        assertEquals(token, SettingsManager.getCredential(app).oauthToken.get());
        signsOutWhenIdle(main);
        // After the idle sign-out the Box session holds no auth info.
        assertNull(BoxSessionHelper.getInstance(app).getSession().getAuthInfo());
    }

    @Test
    public void logInWithApple() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.button_apple_sign_in);
        // The Apple sign-in opens a dialog whose content's first child is the WebView.
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // the landing URL as the redirect server sends it: the ID token encrypted with the key the state carries
        String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        // The state is URL-safe Base64 text; the AES key is the tail of that decoded text.
        String csrf = new String(Base64.getUrlDecoder().decode(state), StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(csrf.substring(csrf.length() - 44)), "AES"),
                new IvParameterSpec(new byte[16]));
        String idToken = idToken(AppleHelper.JWT_ISSUER, "abe@example.com");
        String landing = "http://127.0.0.1:8080/oauth/apple/landing?redirectError=0&email=abe%40example.com&state=" + state
                + "&idToken=" + Uri.encode(Base64.getEncoder().encodeToString(aes.doFinal(idToken.getBytes(StandardCharsets.UTF_8))));
        // Hands the landing URL to the WebViewClient as a main-frame redirect, the way WebView
        // reports a navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation(landing));
        // The dialog must close once the landing URL is seen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MainActivity main = landsOnMain(login, "abe@example.com", AuthMethod.JWT);
        assertEquals(idToken, SettingsManager.getCredential(app).jwtClaims.get());
        signsOutWhenIdle(main);
    }

    @Test
    public void enterpriseSignInWithTheTokenApp() throws Exception {
        // The part after the colon is the email the main screen is expected to sign in.
        String name = "u-77:gus@acme.example";
        installTokenApp(name);
        // The token app's answer names this account, so it gets the same lock timeout as the
        // default one.
        server.setAccountConfig("acme-corp", "screen_lock_timeout", Long.toString(LOCK_TIMEOUT));
        CoverActivity cover = launch(CoverActivity.class);
        click(cover, R.id.button_to_enterprise_sign_in);
        // The permission is granted and then the result is delivered to the cover screen, as if
        // the user accepted the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        cover.onRequestPermissionsResult(100, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The account picker is started only after the grant.
        Intent picker = shadowOf(cover).getNextStartedActivity();
        shadowOf(cover).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.clault.token.v2"));
        MainActivity main = landsOnMain(cover, "gus@acme.example", AuthMethod.GATEWAY_TOKEN);
        UserCredential kept = SettingsManager.getCredential(app);
        assertEquals("acme-corp", kept.account.get());
        // The kept gateway token id must be the one the token app answered with.
        assertEquals(TokenApp.answer.getString("com.clault.token.gateway_token_id"), kept.gatewayTokenId.get());
        signsOutWhenIdle(main);
    }

    @Test
    public void aCancelledOrFailedAnswerStaysOnTheLoginScreenWithItsMessage() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.button_google_sign_in);
        // Cancelling with a failure status must end in the Google failure toast.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(login.getString(R.string.google_login_failed), ShadowToast.getTextOfLatestToast());

        // BoxSession.USER_LOGIN is left null here, and a Box click is then expected to fail with
        // the Box SDK's message.
        click(login, R.id.button_box_sign_in);
        assertEquals(login.getString(R.string.boxsdk_Authentication_fail), ShadowToast.getTextOfLatestToast());

        // an ID token that names another user than the account the answer is for
        click(login, R.id.button_google_sign_in);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                googleAnswer("ivy@example.com", idToken(GoogleHelper.JWT_ISSUER, "eve@example.com")));
        // The refusal arrives later and is shown in the view tagged TAG_ERROR, so the test waits
        // for it.
        waitFor("the refusal", () -> tagged(login, Constants.TAG_ERROR) != null);
        assertEquals(StatusMessageHelper.getMessage(login, ServiceError.INVALID_JWT_USER), tagged(login, Constants.TAG_ERROR));
        // The test checks that no screen was started and that no user was kept.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(SettingsManager.getCredential(app).user.isEmpty());
    }

    @Test
    public void theTokenAppRefusingToSignOrNoAccountPickedStaysOnTheCoverScreen() throws Exception {
        installTokenApp("u-78:hal@acme.example");
        // The answer now carries an error message alongside the signed fields.
        TokenApp.answer.putString(AccountManager.KEY_ERROR_MESSAGE, "PIN locked");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        CoverActivity cover = launch(CoverActivity.class);
        click(cover, R.id.button_to_enterprise_sign_in);
        // A cancelled picker with no data must end in the start-failure toast.
        shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(cover.getString(R.string.err_failed_to_start_gw_sso), ShadowToast.getTextOfLatestToast());

        click(cover, R.id.button_to_enterprise_sign_in);
        // This time the account is picked with a name only, no account type, while the token app
        // answers with its error message.
        shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "u-78:hal@acme.example"));
        waitFor("the refusal", () -> tagged(cover, Constants.TAG_ERROR) != null);
        assertEquals(cover.getString(R.string.err_client_exception), tagged(cover, Constants.TAG_ERROR));
        assertNull(shadowOf(cover).getNextStartedActivity());
    }

    // Opens the login screen from a new cover screen. It does not check or clear the provider
    // state.
    private LoginActivity loginScreen() {
        CoverActivity cover = launch(CoverActivity.class);
        click(cover, R.id.button_to_sign_in);
        return open(cover, LoginActivity.class);
    }

    private <T extends Activity> T launch(Class<T> type) {
        // setup brings the screen to resumed, and keeping it in the task lets open and After close
        // it later.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        task.add(screen);
        return screen.get();
    }

    /**
     * Opens the screen the top one started, as Android would: the screen under it stops, or, for a screen
     * started with FLAG_ACTIVITY_CLEAR_TASK, every screen of the task closes.
     */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent in place, so next can still consume it.
        if ((shadowOf(from).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            task.forEach(ActivityController::close);
            task.clear();
        } else {
            // Without CLEAR_TASK only the top screen is paused and stopped; the screens under it
            // stay as they are.
            task.get(task.size() - 1).pause().stop();
        }
        ActivityController<T> screen = next(from, type);
        task.add(screen);
        return screen.get();
    }

    /**
     * Waits for the main screen and opens it; checks the user is signed in and that the kept credential signs
     * the user in again on its own once the session has run out.
     */
    private MainActivity landsOnMain(Activity from, String email, AuthMethod method) {
        // Waits until the given screen has started MainActivity, then opens it.
        waitFor("the main screen", () -> isStarted(from, MainActivity.class));
        open(from, MainActivity.class);
        UserCredential kept = SettingsManager.getCredential(app);
        assertTrue(kept.hasSession());
        assertEquals(email, kept.user.get());
        assertEquals(method, kept.authMethod.get());
        // the app is started again after the session ran out
        task.forEach(ActivityController::close);
        task.clear();
        // One millisecond in the past, so the saved session counts as expired when the app starts
        // again.
        kept.authTokenExpiresAt.set(System.currentTimeMillis() - 1);
        kept.save(app);
        // A fresh launch with no other screens, like a cold start of the app.
        MainActivity main = launch(MainActivity.class);
        // Reloading the credential from storage shows whether the app really got a new session
        // from the kept credential.
        waitFor("the automatic sign-in", () -> UserCredential.load(app).hasSession());
        assertEquals(email, UserCredential.load(app).user.get());
        return main;
    }

    /**
     * Leaves the app idle until it signs the user out through the provider's sign-out path; returns the cover
     * screen the launcher then sends the user to.
     */
    private CoverActivity signsOutWhenIdle(MainActivity main) {
        // idleFor moves the main looper's clock forward by LOCK_TIMEOUT (600000 ms, ten minutes)
        // and runs every delayed message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LOCK_TIMEOUT));
        assertTrue(main.isFinishing());
        // The task's screens are closed before waiting for the sign-out to finish.
        task.forEach(ActivityController::close);
        waitFor("the sign-out", () -> SettingsManager.getCredential(app).user.isEmpty());
        // The main screen started a fresh MainActivity on its way out; opening it shows where the
        // launcher sends a signed-out user.
        MainActivity launcher = open(main, MainActivity.class);
        waitFor("the cover screen", () -> isStarted(launcher, CoverActivity.class));
        return open(launcher, CoverActivity.class);
    }

    /** The sign-in activity's result as Play services returns it. */
    private static Intent googleAnswer(String email, String idToken) throws Exception {
        // The id comes from the email's hash, so one email always gets the same id. expirationTime
        // is in seconds: at 5000000 ms it is 5000 + 3600 = 8600.
        String account = "{\"id\":\"" + Math.abs(email.hashCode()) + "\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\""
                + Math.abs(email.hashCode()) + "\",\"grantedScopes\":[\"email\",\"openid\"]}";
        // GoogleSignInAccount.zaa builds the account from this JSON, which is how the result extra
        // is read back.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** An ID token with the claims the issuer gives (the stand-in issuer does not sign it). */
    private static String idToken(String issuer, String email) {
        // JWT segments use URL-safe Base64 without padding.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"" + Math.abs(email.hashCode()) + "\",\"email\":\"" + email
                + "\",\"email_verified\":true,\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        // The header declares alg none and the signature segment is empty, so the token ends in a
        // bare dot.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** FacebookActivity's result for a request: the SDK's own LoginClient.Result carrying the token. */
    private static Parcelable facebookResult(Parcelable request, AccessToken token) throws Exception {
        // LoginClient.Result.createTokenResult is not public, so it is looked up by reflection and
        // made accessible.
        java.lang.reflect.Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return (Parcelable) create.invoke(null, request, token);
    }

    /** Plays Facebook's Graph API: answers each held request with the JSON made for it (null leaves it). */
    @SuppressWarnings("unchecked")
    private void answerGraph(Function<GraphRequest, String> answer) throws Exception {
        // Loops over a copy, because answered calls are removed from held inside the loop.
        for (Runnable call : new ArrayList<>(held)) {
            if (owner(call) instanceof GraphRequestAsyncTask) {
                // The task's requests field holds the Graph requests it would have sent.
                for (GraphRequest request : (Iterable<GraphRequest>) field(owner(call), "requests")) {
                    String json = answer.apply(request);
                    // A null answer leaves the call held for a later answerGraph.
                    if (json != null) {
                        held.remove(call);
                        // The response is built with no connection and the given JSON, and the
                        // request's callback runs at once on the test thread.
                        request.getCallback().onCompleted(new GraphResponse(request, null, json, new JSONObject(json)));
                    }
                }
            }
        }
    }

    /** The held task of a type, taken off the list. */
    private <T> T pending(Class<T> type) {
        // The list is changed only just before returning, so the loop never steps over a modified
        // list.
        for (Runnable call : held) {
            if (type.isInstance(owner(call))) {
                held.remove(call);
                return type.cast(owner(call));
            }
        }
        // Reached when no held task has that type.
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** The AsyncTask whose work an executor is given. */
    private static Object owner(Runnable task) {
        try {
            // Reads the Runnable's this$0 field. Work without that field makes the reflective
            // exception return null, so owner checks just fail.
            return field(task, "this$0");
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A WebView navigation to a URL, as WebView hands it to its client. */
    private static WebResourceRequest navigation(String url) {
        // Reports a main-frame GET redirect with no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Installs the token app with one token account, and what it answers when asked to sign for it. */
    private void installTokenApp(String accountName) throws Exception {
        // The scan activity is registered under the SCAN action with CATEGORY_DEFAULT, which
        // implicit startActivity intents need in order to resolve.
        ComponentName scan = new ComponentName("com.clault.token", "com.clault.token.ScanActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scan);
        IntentFilter filter = new IntentFilter("com.ralvadex.token.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scan, filter);
        // Adds the one token account the picker can return.
        shadowOf(AccountManager.get(app)).addAccount(new Account(accountName, "com.clault.token.v2"));
        long timestamp = System.currentTimeMillis();
        // A random nonce written as the hex of a random double's bits.
        String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is derived from the account name, so each account signs with its own key.
        mac.init(new SecretKeySpec(("token-key-" + accountName).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        Bundle answer = new Bundle();
        answer.putString("com.clault.token.gateway_account", "acme-corp");
        // The token id comes from the name's hash, so the same name always gives the same id.
        answer.putString("com.clault.token.gateway_token_id", "tok-" + accountName.hashCode());
        answer.putLong("com.clault.token.timestamp", timestamp);
        answer.putString("com.clault.token.nonce", nonce);
        // Base64 of the HMAC-SHA256 over the name, timestamp and nonce joined in that order.
        answer.putString("com.clault.token.signature", Base64.getEncoder().encodeToString(mac.doFinal(
                (accountName + timestamp + nonce).getBytes(StandardCharsets.UTF_8))));
        // Stored in the shadow's static field, because the shadow is not created by this test.
        TokenApp.answer = answer;
    }

    /** The token app's authenticator: answers a request for a signature with the fields it signed. */
    @Implements(AccountManager.class)
    public static class TokenApp extends ShadowAccountManager {
        /**
         * Static, because Robolectric creates the shadow instance itself; the tests set this field
         * and After clears it.
         */
        static Bundle answer;

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, boolean notify,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            // Anything other than the signature request, or any call made with no answer set, goes
            // to the normal ShadowAccountManager.
            if (answer == null || !"com.clault.token.signature".equals(type)) {
                return super.getAuthToken(account, type, options, notify, callback, handler);
            }
            // The future is already done: both getResult forms return the same bundle at once, and
            // the callback and handler are not used.
            return new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean interrupt) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return answer; }
                public Bundle getResult(long timeout, TimeUnit unit) { return answer; }
            };
        }
    }

    /** The device has Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so Play services counts as available.
            return 0;
        }
    }
}
