/*
 * Manages one Box SDK session per application context. It configures the SDK's global client
 * settings from a raw JSON resource and starts sign-in, token refresh or logout. The helper
 * registers itself as the session's auth listener, so SDK events arrive in its onAuthCreated,
 * onRefreshed, onAuthFailure and onLoggedOut methods. Those methods save or clear the stored
 * UserCredential, set the signedIn flag, and pass the event once to the listener given to login.
 * login and logout share one ReentrantLock, which only orders the starting of flows. isSignedIn
 * checks the flag first, then the session's auth info, then the stored credential.
 */
package com.ralvadex.oauth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxResponse;
import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class BoxSessionHelper implements BoxAuthentication.AuthListener {
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * built helper.
     */
    private static volatile BoxSessionHelper instance;
    /**
     * Monitor used only while getInstance creates or replaces the shared helper.
     */
    private static final Object instanceLock = new Object();

    /**
     * Listener for the current login call; each auth callback forwards to it once and then sets it
     * to null, so a later event reaches it only if login is called again.
     */
    private BoxAuthentication.AuthListener authListener;
    /**
     * Login name taken from the session's auth info in updateInfo or from the stored credential in
     * isSignedIn.
     */
    private String email;
    private BoxSession session;
    private Context context;
    /**
     * Set true by onRefreshed and onAuthCreated and false by onAuthFailure and onLoggedOut, always
     * in a finally block, so it changes even when the auth info is null.
     */
    private boolean signedIn = false;

    /**
     * Serializes the start of login and logout flows; it is not held while an SDK task runs.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * BoxConfig fields are static, so these values apply to the whole process. Client id and
     * secret are replaced only when both are non-empty; otherwise any values already in BoxConfig
     * stay in place.
     */
    protected BoxSessionHelper(Context context) {
        this.context = context;

        final JsonBundle jsonBundle = BundleLoader.load(context, R.raw.box);

        final String clientId = jsonBundle.getFieldAsString("app_key");
        final String clientSecret = jsonBundle.getFieldAsString("app_secret");

        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
            BoxConfig.CLIENT_ID = clientId;
            BoxConfig.CLIENT_SECRET = clientSecret;
        }

        final String redirectUrl = jsonBundle.getFieldAsString("redirect_url");

        if (!TextUtils.isEmpty(redirectUrl)) {
            BoxConfig.REDIRECT_URL = redirectUrl;
        }

        // The session is built only after BoxConfig has been set. Registering this helper means
        // SDK auth events land in the callbacks below.
        session = new BoxSession(context);
        session.setSessionAuthListener(this);
    }

    /**
     * SDK logging is set from the debug flag on every call. The cache is keyed on the application
     * context, so a different application context builds a new helper and reads the configuration
     * again.
     */
    public static BoxSessionHelper getInstance(Context context) {
        BoxConfig.IS_LOG_ENABLED = AppUtil.isDebug(context);

        final Context applicationContext = context.getApplicationContext();

        if (instance == null || instance.context != applicationContext) {
            synchronized (instanceLock) {
                if (instance == null || instance.context != applicationContext) {
                    instance = new BoxSessionHelper(applicationContext);
                }
            }
        }

        return instance;
    }

    /**
     * Unlike the constructor, this overwrites the client id and secret even when they are null or
     * empty. The redirect URL changes only when it is non-empty. It returns this so calls can be
     * chained.
     */
    public BoxSessionHelper setConfig(String clientId, String clientSecret, String redirectUrl) {
        BoxConfig.CLIENT_ID = clientId;
        BoxConfig.CLIENT_SECRET = clientSecret;

        if (!TextUtils.isEmpty(redirectUrl)) {
            BoxConfig.REDIRECT_URL = redirectUrl;
        }

        return this;
    }

    public BoxSession getSession() {
        return session;
    }

    /**
     * Starts the flow without blocking; true only means the flow was started or auth data was
     * already usable.
     */
    public boolean login(BoxAuthentication.AuthListener authListener) {
        return login(authListener, false);
    }

    /**
     * If the current auth info passes updateInfo, this reports onAuthCreated at once and returns
     * true without a network call. Otherwise it authenticates when there is no refresh token and
     * refreshes when there is one. With waitForCompletion it blocks the calling thread for up to
     * 30 seconds. A timeout or any exception returns false.
     */
    public boolean login(BoxAuthentication.AuthListener authListener, boolean waitForCompletion) {
        Log.d(LogUtil.getTag(), "Starting login. wait=" + waitForCompletion);

        lock.lock();

        Log.d(LogUtil.getTag(), "Login lock acquired.");

        BoxFutureTask task = null;

        try {
            this.authListener = authListener;

            final BoxAuthentication.BoxAuthenticationInfo authInfo = session.getAuthInfo();

            // updateInfo also writes the token and expiry into the stored credential when it
            // succeeds.
            if (updateInfo(authInfo)) {
                Log.d(LogUtil.getTag(), "Already has authentication data.");

                // This forwards to the caller's listener, clears it and sets signedIn, just as an
                // SDK-driven creation would.
                onAuthCreated(authInfo);

                return true;
            }

            if (authInfo == null || TextUtils.isEmpty(authInfo.refreshToken())) {
                Log.d(LogUtil.getTag(), "Trying to authenticate box session.");
                task = session.authenticate(context);
            } else {
                Log.d(LogUtil.getTag(), "Trying to refresh box session.");
                task = session.refresh();
            }

            // Only failure is handled here; success reaches this helper through the session auth
            // listener. Every failure is reported with a "cancelled" message whatever its cause,
            // and onAuthFailure then wipes the auth and stored credential when the session has
            // auth info.
            task.addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>() {
                @Override
                public void onCompleted(BoxResponse<BoxSession> response) {
                    Log.d(LogUtil.getTag(), "Box authenticate/refresh task completed.");
                    if (!response.isSuccess()) {
                        onAuthFailure(session.getAuthInfo(), new Exception("Box authentication cancelled."));
                    }
                }
            });

            if (waitForCompletion) {
                Log.d(LogUtil.getTag(), "Waiting for box auth to complete.");
                try {
                    // The task is a raw BoxFutureTask, so the result must be cast to read
                    // isSuccess.
                    return ((BoxResponse) task.get(30, TimeUnit.SECONDS)).isSuccess();
                } catch (Exception e) {
                    Log.w(LogUtil.getTag(), "Failed to authenticate box user.", e);
                    return false;
                }
            } else return true;
        } finally {
            // The lock only guards starting the flow, so it is released here even while a task is
            // still running.
            if (lock.isHeldByCurrentThread()) {
                Log.d(LogUtil.getTag(), "Releasing lock.");
                lock.unlock();
            }
        }
    }

    /**
     * Same lock rule as login: it is released here once the logout task has been started.
     */
    public void logout() {
        // Uses the same lock as login, so a logout cannot start while a login is still starting.
        lock.lock();

        BoxFutureTask<BoxSession> future = null;

        try {
            // The completion listener attached here does nothing with the response.
            future = session.logout();
            future.addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>() {
                @Override
                public void onCompleted(BoxResponse<BoxSession> response) {

                }
            });
        } finally {
            if (lock.isHeldByCurrentThread()) {
                Log.d(LogUtil.getTag(), "Releasing lock.");
                lock.unlock();
            }
        }
    }

    /**
     * This does not set signedIn itself. It first requires a stored credential that uses OAuth
     * with the Box provider. Then it accepts either valid session auth info (which also refreshes
     * the stored credential) or credential.isValid(), in which case the stored user becomes the
     * email.
     */
    public boolean isSignedIn() {
        if (signedIn) return true;

        UserCredential credential = UserCredential.load(context);

        if (credential != null && credential.authMethod.get() == AuthMethod.OAUTH && credential.oauthProvider.equals(OAuthProvider.BOX)) {
            if (updateInfo(session.getAuthInfo())) {
                Log.d(LogUtil.getTag(), "Already has authentication data.");
                return true;
            }

            Log.d(LogUtil.getTag(), "No auth info. Try settings manager.");

            if (credential.isValid()) {
                email = credential.user.get();

                Log.d(LogUtil.getTag(), "Has valid auth email.");

                return true;
            } else {
                Log.d(LogUtil.getTag(), "No user cred.");
                return false;
            }
        } else {
            Log.d(LogUtil.getTag(), "Login type was not box.");
            return false;
        }
    }

    /**
     * Each call builds a new API wrapper around the shared session, so it uses whatever auth the
     * session holds at that moment.
     */
    public BoxApiFile getFile() {
        return new BoxApiFile(session);
    }

    /**
     * Built the same way as getFile, a new wrapper on the shared session each call.
     */
    public BoxApiFolder getFolder() {
        return new BoxApiFolder(session);
    }

    /**
     * Loads, clears and saves the stored credential. Called from onAuthFailure and onLoggedOut
     * only when they receive non-null auth info.
     */
    private void removeInfo() {
        UserCredential credential = UserCredential.load(context);
        credential.clear();
        credential.save(context);
    }

    /**
     * Returns true only when there is a user with a non-empty login, a positive refresh time and
     * expiry, and the token is not yet expired; only then is the credential saved. expiresIn is
     * added to epoch milliseconds, so it is treated as milliseconds. Example: refresh time
     * 1,000,000 and expiresIn 1,800,000 give an expiry of 2,800,000; the token is valid at
     * 2,799,999 and expired at 2,800,000 because of the >= check.
     */
    private boolean updateInfo(BoxAuthentication.BoxAuthenticationInfo authInfo) {
        if (authInfo == null) {
            Log.d(LogUtil.getTag(), "Auth Info is null.");
            return false;
        }

        Log.d(LogUtil.getTag(), "Updating from auth info.");

        BoxUser user = authInfo.getUser();

        if (user == null) {
            Log.d(LogUtil.getTag(), "BoxUser is null.");
            return false;
        }

        // email is assigned before the emptiness and expiry checks, so a call that later returns
        // false can still change it.
        email = user.getLogin();

        if (TextUtils.isEmpty(email)) {
            Log.w(LogUtil.getTag(), "Failed to get user email from auth info.");
            return false;
        }

        Long lastRefreshTime = authInfo.getRefreshTime();
        Long expiresIn = authInfo.expiresIn();

        if (lastRefreshTime == null || expiresIn == null || lastRefreshTime <= 0 || expiresIn <= 0) {
            Log.w(LogUtil.getTag(), "Refresh/expiry times are not set.");
            return false;
        }

        if (System.currentTimeMillis() >= lastRefreshTime + expiresIn) {
            Log.w(LogUtil.getTag(), "Token expired.");
            return false;
        }

        UserCredential credential = UserCredential.load(context);
        credential.user.set(email);
        credential.oauthProvider.set(OAuthProvider.BOX.toString());
        credential.oauthToken.set(authInfo.accessToken());
        // Stored as an absolute epoch-millisecond time, not as a duration.
        credential.oauthTokenExpiresAt.set(lastRefreshTime + expiresIn);
        credential.oauthRefreshToken.set(authInfo.refreshToken());
        credential.save(context);

        return true;
    }

    /**
     * Fills in a missing refresh time with now and a missing expiry so that updateInfo can accept
     * the info. This changes the SDK's auth object in place.
     */
    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo authInfo) {
        try {
            Log.d(LogUtil.getTag(), "Box session refreshed.");

            if (authInfo != null) {
                if (authInfo.getRefreshTime() == null) {
                    authInfo.setRefreshTime(System.currentTimeMillis());
                }

                // Ugly hack.
                if (authInfo.expiresIn() == null) {
                    // 30 * 60 * 1000 = 1,800,000 ms, a 30-minute lifetime counted from the refresh
                    // time.
                    authInfo.setExpiresIn(30 * 60 * 1000l);
                }

                // The result is ignored, so the listener is still notified and signedIn is still
                // set true even if the info lacks a user or login.
                updateInfo(authInfo);

                if (authListener != null) {
                    try {
                        // Exceptions from the caller's listener are logged and do not stop the
                        // clearing in finally.
                        authListener.onRefreshed(authInfo);
                    } catch (Exception e) {
                        Log.w(LogUtil.getTag(), "Failed to call external onRefreshed listener", e);
                    } finally {
                        authListener = null;
                    }
                }
            } else {
                Log.w(LogUtil.getTag(), "Null auth info.");
            }
        } finally {
            signedIn = true;
        }
    }

    /**
     * Same handling as onRefreshed. login also calls this directly when the session already holds
     * usable auth data.
     */
    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo authInfo) {
        try {
            Log.d(LogUtil.getTag(), "Box auth created.");

            if (authInfo != null) {
                if (authInfo.getRefreshTime() == null) {
                    authInfo.setRefreshTime(System.currentTimeMillis());
                }

                // Ugly hack.
                if (authInfo.expiresIn() == null) {
                    authInfo.setExpiresIn(30 * 60 * 1000l);
                }

                updateInfo(authInfo);

                if (authListener != null) {
                    try {
                        authListener.onAuthCreated(authInfo);
                    } catch (Exception e) {
                        Log.e(LogUtil.getTag(), "Failed to call external onAuthCreated listener", e);
                    } finally {
                        authListener = null;
                    }
                }
            } else {
                Log.w(LogUtil.getTag(), "Null auth info.");
            }
        } finally {
            signedIn = true;
        }
    }

    /**
     * Wipes the SDK auth and clears the stored credential only when auth info is given; the
     * listener is notified and signedIn is reset either way.
     */
    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo authInfo, Exception ex) {
        try {
            Log.w(LogUtil.getTag(), "Box login failed.", ex);

            if (authInfo != null) {
                authInfo.wipeOutAuth();
                removeInfo();
            }

            if (authListener != null) {
                try {
                    authListener.onAuthFailure(authInfo, ex);
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(), "Failed to call external onAuthFailure listener", e);
                } finally {
                    authListener = null;
                }
            }
        } finally {
            signedIn = false;
        }
    }

    /**
     * Same cleanup and forwarding as onAuthFailure, for an SDK logout.
     */
    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo authInfo, Exception ex) {
        try {
            Log.d(LogUtil.getTag(), "Box logged out.", ex);

            if (authInfo != null) {
                authInfo.wipeOutAuth();
                removeInfo();
            }

            if (authListener != null) {
                try {
                    authListener.onLoggedOut(authInfo, ex);
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(), "Failed to call external onLoggedOut listener", e);
                } finally {
                    authListener = null;
                }
            }
        } finally {
            signedIn = false;
        }
    }

    /**
     * Listener for login screens: creation or refresh starts the app's auto-login, and failure
     * dismisses dialogs and shows a toast. Logout is ignored. onSuccess and onFailure are
     * protected so subclasses can replace them.
     */
    public static class SimpleAuthListener implements BoxAuthentication.AuthListener {
        private BaseActivity context;

        public SimpleAuthListener(BaseActivity context) {
            this.context = context;
        }

        protected void onSuccess() {
            Log.d(LogUtil.getTag(), "Box login successful. Starting login.");

            BaseLoginHelper.autoLogin(context, null);
        }

        protected void onFailure(Exception ex) {
            Log.e(LogUtil.getTag(), "Box login failed.", ex);

            Dialogs.dismissDialogs(context);
            Dialogs.showToast(context, R.string.boxsdk_Authentication_fail);
        }

        @Override
        public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo authInfo) {
            onSuccess();
        }

        @Override
        public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo authInfo) {
            onSuccess();
        }

        @Override
        public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo authInfo, Exception ex) {
            onFailure(ex);
        }

        @Override
        public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo authInfo, Exception ex) {

        }
    }
}
