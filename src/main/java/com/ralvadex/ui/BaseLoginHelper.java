/*
 * Runs sign-in and sign-out for one activity. autoLogin checks ApiHelper's signing-out and
 * signing-in flags first, then the stored UserCredential. An existing session counts as signed in.
 * A credential that passes validation is copied into a GetAuthTokenRequest and sent through the
 * LOGIN operation behind a non-cancellable progress dialog, and any other case can open the login
 * screen. handleLogin takes the outcome: an unverified email opens the verification activity,
 * success starts loading the user profile and account configs, and other errors show an alert and
 * drop the stored credential. closeAndLaunchLogin clears cached tables, sets the signing-out flag
 * that the next autoLogin consumes, starts LOGOUT and restarts the task at the login or launcher
 * activity, and signout ends with it after the provider-specific steps.
 */
package com.ralvadex.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ralvadex.common.R;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CacheVersion;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.oauth.BoxSessionHelper;
import com.ralvadex.oauth.FacebookHelper;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsInput;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenRequest;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.google.android.gms.auth.GoogleAuthUtil;

public class BaseLoginHelper {

    /**
     * Status codes returned by the autoLogin overloads.
     */
    public static final int SIGNED_IN = 0;
    public static final int NOT_SIGNED_IN = 1;
    public static final int SIGNING_IN = 2;

    /**
     * getContext returns this activity and getActivity casts it, so both yield null when it is
     * null.
     */
    private Activity act = null;

    public BaseLoginHelper(Activity act) {
        this.act = act;
    }

    public Class<? extends Service> getServiceType() {
        return BaseService.class;
    }

    public Context getContext() {
        return act;
    }

    /**
     * The cast happens only when the held activity's runtime class is typeClass or a subclass of
     * it; a plain Activity asked for as BaseActivity gives null, which every caller in this class
     * checks or passes on to a null-checking overload.
     */
    public <T extends BaseActivity> T getActivity(Class<T> typeClass) {
        if ((getContext() != null) && typeClass.isAssignableFrom(getContext().getClass()))
            return typeClass.cast(getContext());
        return null;
    }

    /**
     * Acts only on EMAIL_NOT_VERIFIED, starting the verification activity with the user name and
     * password as extras and returning true. It returns false for any other status, when the
     * activity is not a BaseActivity, or when a step throws, so handleLogin goes on with its own
     * handling.
     */
    public boolean baseHandleLogin(
            ServiceError status, String userName, String password) {
        Log.d(getTag(), "In baseHandleLogin");
        BaseActivity baseActivity = getActivity(BaseActivity.class);
        if (baseActivity == null)
            return false;
        try {
            // Open dialogs, including the signing-in progress dialog, are dismissed for every
            // status before it is examined.
            Dialogs.dismissDialogs(baseActivity);
            // Any exception from reading the stored user name is caught below and makes this
            // method return false.
            String curUserName = ApiManager.getInstance(getContext())
                    .getCredential().user.get();

            if (status == ServiceError.EMAIL_NOT_VERIFIED) {
                Log.d(getTag(), "email not verified, userName: " + curUserName);

                // Prefer the stored user name for the verification activity.
                if (!TextUtil.isEmpty(curUserName))
                    userName = curUserName;

                // getVerificationActivity returns null in this class, so a subclass must override
                // it to name the activity started here.
                Intent intent = new Intent(getContext()
                        , getVerificationActivity());
                intent.putExtra("uname", userName);
                intent.putExtra("pwd", password);
                baseActivity.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Log.w(getTag(), "Failed to handle login result.", e);
        }

        return false;
    }

    public boolean handleLogin(
            ServiceError status, String userName, String password) {
        // Both return paths give true, so the result says only that the outcome was dealt with,
        // not that login succeeded.
        Log.d(getTag(), "handleLogin result " + status.getStatus());

        if (baseHandleLogin(status, userName, password) == true) {
            Log.d(getTag(), "Login error handled by super class.");
            return true;
        }

        // Codes are compared rather than instances, so any ServiceError carrying OK's code counts
        // as success.
        if (status.getCode() == ServiceError.OK.getCode()) {
            Log.d(getTag(), "Login OK.");
            handleUserProfileAndAccountConfigs(getContext());

        } else {
            Log.d(getTag(), "Login ERROR: " + status.getMessage());
            // The cast requires the held activity to be a FragmentActivity.
            Dialogs.alert((FragmentActivity) act, status);
            this.clearLoginCache();
        }

        return true;
    }

    private String getTag() {
        return LogUtil.getTag();
    }

    /**
     * Load user profile and account configs.
     */
    public static void handleUserProfileAndAccountConfigs(Context context) {
        // Static so any Context can start the load. The input is freshly constructed and none of
        // its fields are set here.
        Log.d(LogUtil.getTag(), "In handleUserProfileAndAccountConfigs ctx " + context.getClass());

        LoadUserProfileAndAccountConfigsInput loadUserProfileAndAccountConfigsInput =
                new LoadUserProfileAndAccountConfigsInput();
        BaseOperations.LOAD_USER_PROFILE_ACCOUNT_CONFIGS.start(
                context, loadUserProfileAndAccountConfigsInput);
    }


    /**
     * Return SIGNED_IN, NOT_SIGNED_IN or SIGNING_IN.
     * SIGNED_IN - Already loging.
     * NOT_SIGNED_IN - cannot log in. Will redirect to show login screen,
     * SIGNING_IN -If cred including token, then send auth request,
     * redirect to main screen upon success.
     */
    public int autoLogin(boolean attemptOAuthLogin, BaseActivity baseActivity) {
        // The login activity is passed only when attemptOAuthLogin is true; otherwise a
        // NOT_SIGNED_IN result launches nothing. When already signed in and the activity's
        // receivers are registered with a GetAuthTokenResponse callback, the token response held
        // by its ApiHelper is handed to that callback again, as if the login had just finished.
        Log.d(LogUtil.getTag(), "In autoLogin");
        int stat = autoLogin(baseActivity, attemptOAuthLogin ?
                this.getLoginActivity() : null);

        Log.d(LogUtil.getTag(), "In autoLogin stat " + stat);

        if (stat == SIGNED_IN) {
            Log.d(LogUtil.getTag(), "In autoLogin SIGNED_IN");
            if (baseActivity.isRegistered()) {
                // Handle the case when we already have the auth token but the callback handler is reset.
                if (baseActivity.getCallbacks().containsKey(GetAuthTokenResponse.class)) {
                    ApiHelper apiHelper = baseActivity.getApiHelper();
                    apiHelper.getAuthTokenResponse();
                    GetAuthTokenResponse tokenResponse = baseActivity.getApiHelper().getAuthTokenResponse();
                    if (tokenResponse != null) {
                        // The intent argument is null, so a callback that declares an Intent
                        // parameter receives null here.
                        OperationHelper.invokeCallback(baseActivity, GetAuthTokenResponse.class,
                                null, tokenResponse);
                    }
                }
            }
        }

        return stat;
    }

    /**
     * Return SIGNED_IN, NOT_SIGNED_IN or SIGNING_IN.
     * SIGNED_IN - Already loging.
     * NOT_SIGNED_IN - cannot log in. Will redirect to show login screen,
     * SIGNING_IN -If cred including token, then send auth request,
     * redirect to main screen upon success.
     */
    public int autoLogin(boolean attemptOAuthLogin) {
        // If the held activity is not a BaseActivity, null is passed and the static overload
        // returns NOT_SIGNED_IN at once.
        return this.autoLogin(attemptOAuthLogin, this.getActivity(BaseActivity.class));
    }

    /**
     * Return SIGNED_IN, NOT_SIGNED_IN or SIGNING_IN.
     * SIGNED_IN - Already loging.
     * NOT_SIGNED_IN - cannot log in. Will redirect to show login screen,
     * SIGNING_IN -If cred including token, then send auth request,
     * redirect to main screen upon success.
     */
    public static int autoLogin(BaseActivity baseActivity, Class<? extends Activity> loginActClass) {
        // Checks run in a fixed order: null activity, pending sign-out, sign-in already in
        // progress, existing session, then the stored credential. Only a credential that is valid
        // and passes validateProperties leads to a login request. For example, a valid stored
        // credential without a session starts LOGIN and returns SIGNING_IN, while an invalid one
        // opens loginActClass, if given, and returns NOT_SIGNED_IN.
        Log.d(LogUtil.getTag(), "In autoLogin act " + baseActivity);
        if (baseActivity == null) {
            Log.d(LogUtil.getTag(), "In autoLogin act is null. Returning");
            return NOT_SIGNED_IN;
        }

        if (ApiHelper.getInstance(baseActivity).isSigningOut()) {
            Log.d(LogUtil.getTag(), "In autoLogin act is signingout. Returning");
            // Clearing the flag means only the first autoLogin after a sign-out is cut short.
            ApiHelper.getInstance(baseActivity).resetSigningOut();
            return NOT_SIGNED_IN;
        }

        if (ApiHelper.getInstance(baseActivity).isSigningIn()) {
            Log.d(LogUtil.getTag(), "Sign in in progress.");
            // The progress dialog is shown again so this activity also displays the pending
            // sign-in.
            showSignInDialog(baseActivity);
            return SIGNING_IN;
        }

        UserCredential userCredential = UserCredential.load(baseActivity);

        if (userCredential.hasSession()) {
            Log.d(LogUtil.getTag(), "Already has session.");
            return SIGNED_IN;
        }

        // Past this point no sign-in is in progress, so a leftover signing-in dialog is removed
        // before deciding.
        dismissSignInDialog(baseActivity);

        int stat = NOT_SIGNED_IN;

        if (!userCredential.isValid()) {
            Log.d(LogUtil.getTag(), "Credential invalid.");
        } else {
            try {
                // validateProperties signals a problem by throwing ServiceException, which leaves
                // stat at NOT_SIGNED_IN.
                userCredential.validateProperties();
                stat = SIGNING_IN;
            } catch (ServiceException e) {
                Log.w(LogUtil.getTag(), "Credential not valid. " + e.getMessage());
            }
        }

        if (stat == NOT_SIGNED_IN) {
            if (loginActClass != null) {
                Log.d(LogUtil.getTag(), "Launching login screen from " + loginActClass);
                // This also finishes the current activity after starting the login screen.
                BaseLoginHelper.closeAndLaunchLogin(baseActivity, loginActClass);
            } else {
                Log.d(LogUtil.getTag(), "Login activity not specified.");
            }
            return stat;
        }

        Log.d(LogUtil.getTag(), "Bf show sign in dialog in autologin, act:" + baseActivity.getClass());
        showSignInDialog(baseActivity);

        // Every stored field is copied, from password through OAuth token to JWT issuer and
        // claims, so the request carries whatever the stored authMethod needs.
        GetAuthTokenRequest authTokenRequest = new GetAuthTokenRequest(baseActivity);

        authTokenRequest.user.set(userCredential.user);
        authTokenRequest.userPassword.set(userCredential.password);
        authTokenRequest.method.set(userCredential.authMethod);
        authTokenRequest.oauthProvider.set(userCredential.oauthProvider);
        authTokenRequest.oauthToken.set(userCredential.oauthToken);

        authTokenRequest.jwtIssuer.set(userCredential.jwtIssuer);
        authTokenRequest.jwtClaims.set(userCredential.jwtClaims);
        authTokenRequest.tokenAccountName.set(userCredential.tokenAccountName);
        authTokenRequest.gatewayUserId.set(userCredential.gatewayUserId);

        authTokenRequest.deviceType.set(
                PhoneUtil.DEVICE_TYPE);

        // The outcome is not known when this returns; SIGNING_IN tells the caller the request is
        // pending.
        BaseOperations.LOGIN.start(baseActivity, authTokenRequest);
        return SIGNING_IN;
    }

    public void clearLoginCache() {
        // Storing a null credential drops the saved login; handleLogin calls this after any failed
        // sign-in.
        SettingsManager.setCredential(this.getContext(), null);
    }

    public static void dismissSignInDialog(final BaseActivity act) {
        // The dialog is found by Constants.TAG_SIGNING_IN_DIALOG, the same tag showSignInDialog
        // assigns.
        Dialogs.dismissDialog(act, Constants.TAG_SIGNING_IN_DIALOG);
    }

    public void dismissSignInDialog() {
        BaseActivity act =this.getActivity(BaseActivity.class);
        if (act != null)
            BaseLoginHelper.dismissSignInDialog(act);
    }

    public static void showSignInDialog(final BaseActivity act) {
        try {
            // The dialog is not cancellable, so it stays until dismissed in code. An
            // IllegalStateException is logged as a destroyed activity and any other failure is
            // logged too, so callers never receive an exception from here.
            BaseDialog.progress(act)
                    .setText(R.string.signing_in_progress)
                    .setCancelable(false)
                    .setTag(Constants.TAG_SIGNING_IN_DIALOG)
                    .setAllowMultiple(false)
                    .show();
        } catch (IllegalStateException e) {
            Log.e(LogUtil.getTag(), "Activity is destroyed.");
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Unable to show signing in dialog.", e);
        }
    }

    public void showSignInDialog() {
        // Does nothing when the held activity is not a BaseActivity.
        BaseActivity act = this.getActivity(BaseActivity.class);
        if (act == null)
            return;
        BaseLoginHelper.showSignInDialog(act);
    }

    /**
    * Clear cache and navigate to login screen.
    */
    public void closeAndLaunchLogin() {
        // The cast selects the String overload; a null username adds no user name extra.
        closeAndLaunchLogin((String)null);
    }

    /**
     * Clear cache and navigate to login screen,
     * save username for re-login.
     */
    public void closeAndLaunchLogin(String username) {
        // If the held activity is not a BaseActivity, the static overload returns at once and
        // nothing happens.
        BaseLoginHelper.closeAndLaunchLogin(
                this.getActivity(BaseActivity.class),this.getLoginActivity(), username);
    }

    /**
     * Subclass override to return the login activity.
     */
    public Class<? extends Activity> getLoginActivity(){
        // With null, the static closeAndLaunchLogin falls back to the app's launch intent, and
        // autoLogin(boolean) launches nothing.
        return null;
    }

    /**
     * Subclass override to return the verification activity.
     */
    public Class<? extends Activity> getVerificationActivity(){
        return null;
    }

    /**
     * Clear cache and navigate to login screen.
     */
    public static void closeAndLaunchLogin(BaseActivity baseActivity,
                                           Class<? extends Activity> loginActClass) {
        // A null username means no user name extra is added.
        closeAndLaunchLogin(baseActivity, loginActClass, null);
    }

    /**
     * Clear cache and navigate to login screen.
     */
    public static void closeAndLaunchLogin(BaseActivity baseActivity,
                                           Class<? extends Activity> loginActClass, String username) {
        // Steps run in this order: delete cached CacheVersion, ChatMessage, ResourceKey and Group
        // rows, set the signing-out flag, start LOGOUT with a revoke request, dismiss dialogs and
        // clear the signing-in flag, then start the target activity and finish this one. The user
        // name is attached only when the stored credential's authMethod is PASSWORD.
        if (baseActivity == null)
            return;

        QueryHelper.deleteAll(baseActivity, new CacheVersion());
        QueryHelper.deleteAll(baseActivity, new ChatMessage());
        QueryHelper.deleteAll(baseActivity, new ResourceKey());
        QueryHelper.deleteAll(baseActivity, new Group());

        // This flag makes the next autoLogin return NOT_SIGNED_IN instead of signing straight back
        // in.
        ApiHelper.getInstance(baseActivity).setSigningOut(true);
        BaseOperations.LOGOUT.start(baseActivity, new RevokeAuthTokenRequest(baseActivity));

        Dialogs.dismissDialogs(baseActivity);
        baseActivity.getApiHelper().setSigningIn(false);

        Intent intent;
        if (loginActClass != null) {
            intent = new Intent(baseActivity, loginActClass);
            Log.d(LogUtil.getTag(), "Launching activity " + loginActClass.getName());
        } else {
            intent = baseActivity.getPackageManager().getLaunchIntentForPackage(baseActivity.getPackageName());
            Log.d(LogUtil.getTag(), "Launching launcher activity for " + baseActivity.getPackageName());
        }

        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to
        // signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (!TextUtils.isEmpty(username)) {
            UserCredential userCredential = SettingsManager.getCredential(baseActivity);

            if (userCredential.authMethod.get() == AuthMethod.PASSWORD) {
                intent.putExtra(Constants.EX_USERNAME, username);
            }
        }

        baseActivity.startActivity(intent);
        // Finishing after the start leaves the new activity as the only one on screen.
        baseActivity.finish();
    }

    /**
     * Sign out from the OAuth provider, remove the user profile and return to the login screen.
     */
    public void signout() {
        // Provider steps: Google clears the cached token and blanks the JWT fields, Facebook stops
        // and disconnects, Dropbox does nothing, Box logs out its session, and Apple blanks the
        // JWT fields. The edited credential is then saved back, the user profile is removed, and
        // closeAndLaunchLogin runs with no user name.
        Log.d(LogUtil.getTag(), "In signout");

        UserCredential userCredential = SettingsManager.getCredential(this.act);

        if (userCredential.authMethod.get() == AuthMethod.OAUTH) {

            if (userCredential.oauthProvider.equals(OAuthProvider.GOOGLE.toString())) {
                try {
                    // Clear the token.
                    GoogleAuthUtil.clearToken(this.act, userCredential.oauthToken.get());
                    userCredential.jwtIssuer.set("");
                    userCredential.jwtClaims.set("");
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(), "Exception clearing google token on sign out", e);
                }

            } else if (userCredential.oauthProvider.equals(OAuthProvider.FACEBOOK.toString())) {

                FacebookHelper.stop(getActivity(BaseActivity.class));
                FacebookHelper.disconnectFromFacebook();

            } else if (userCredential.oauthProvider.equals(OAuthProvider.DROPBOX.toString())) {
                // Nothing to do for Dropbox.
            } else if (userCredential.oauthProvider.equals(OAuthProvider.BOX.toString())) {
                BoxSessionHelper.getInstance(getContext()).logout();
            } else if (userCredential.oauthProvider.equals(OAuthProvider.APPLE.toString())) {
                userCredential.jwtIssuer.set("");
                userCredential.jwtClaims.set("");
            }
        }

        // The edited credential is written back rather than removed; only the JWT fields were
        // blanked, for Google and Apple.
        SettingsManager.setCredential(getContext(), userCredential);
        SettingsManager.removeUserProfile(this.getContext());
        closeAndLaunchLogin();
    }

    /**
     * Launch the main activity.
     */
    public static void startMain(Context act, Class<? extends Activity> main) {
        // fromVerification is false here, so no from_verification extra is added.
        startMain(act, main,false);
    }

    /**
     * Launch the main activity.
     */
    public static void startMain(Context act, Class<? extends Activity> main, boolean fromVerification) {
        // main becomes the root of a fresh task, clearing existing activities. The
        // from_verification extra is added only when true, so its absence means false.
        Log.d(LogUtil.getTag(), "startMain");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(act, main);
        if (fromVerification)
            intent.putExtra("from_verification", fromVerification);
        act.startActivity(intent);
    }
}
