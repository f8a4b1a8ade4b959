/*
 * Drives interactive Google Sign-In and shows Play services error recovery. configureButton must
 * run first: it loads the server client id from a raw resource and builds the GoogleSignInClient
 * kept in a static field that signIn reads. A tap launches the sign-in screen with request code
 * 606; the activity forwards results to onActivityResult, which pulls the email and ID token and
 * starts the JWT login. The two handle overloads are called from GetGoogleTokenTask's background
 * thread, so they post their work to the UI thread.
 */
package com.ralvadex.oauth;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.ralvadex.common.R;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.jwt.JwtHelper;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleHelper {
    /**
     * Issuer value passed with the ID token to JwtHelper.startLogin.
     */
    public static final String JWT_ISSUER = "https://accounts.google.com";

    /**
     * Shared between configureButton and signIn; signIn relies on configureButton having set it,
     * and a later configureButton call replaces it.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    public static void configureButton(final BaseLoginActivity context,
                                       ImageButton button) {
        // Configure sign-in to request the user's email address and ID token.
        // ID and basic profile are included in DEFAULT_SIGN_IN.
        String web_client_server_id = BundleLoader.load(context, R.raw.google).getFieldAsString("client_server_id");
        Log.d(LogUtil.getTag(), "GoogleHelper configureButton GoogleSignInOptions clientId:" + web_client_server_id);
        // requestIdToken with the server client id is what makes getIdToken return a token later;
        // without one, handleSignInResult skips the login.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(web_client_server_id)
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        // A null button still configures the client but attaches no click handler.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LogUtil.getTag(), "Google Wrapper Button Tapped");
                    signIn(context);
                }
            });
        }

    }

    private static void signIn(BaseActivity context) {
        Log.d(LogUtil.getTag(), "Bf sending google sign in intent");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 606 must match the check in onActivityResult, or the result is never
        // handled.
        context.startActivityForResult(signInIntent, 606);
    }

    public static void onActivityResult(BaseActivity context,
                                        int requestCode, int resultCode, Intent data) {
        Log.d(LogUtil.getTag(), "OnActivity Result, Signin");
        // Results with any other request code, such as 602 or 603 from the error dialogs and
        // recovery intent, are ignored here.
        if (requestCode == 606) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(context, task);
        }
    }

    private static void handleSignInResult(final BaseActivity context,
                                           Task<GoogleSignInAccount> completedTask) {
        if (!(context == null || completedTask == null)) {
            try {
                // getResult with ApiException.class rethrows a failed sign-in as ApiException, so
                // the catch below handles cancellations and errors.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);

                account.getDisplayName();
                String email = account.getEmail();
                String idToken = account.getIdToken();

                Log.d(LogUtil.getTag(), "email:" + email);
                Log.d(LogUtil.getTag(), "idToken present:" + (idToken != null));

                // If either the email or the ID token is missing, nothing happens: no login, no
                // dialog and no toast.
                if (email != null && idToken != null) {
                    // Sign in imminent, show the sign in popup here
                    BaseDialog.progress(context).setText(R.string.signing_in_progress)
                            .setCancelable(false)
                            .setTag(Constants.TAG_SIGNING_IN_DIALOG)
                            .setAllowMultiple(false).show();

                    // A single non-cancelable progress dialog, tagged TAG_SIGNING_IN_DIALOG, is
                    // shown before the login starts.
                    JwtHelper.startLogin(context, email, JWT_ISSUER, idToken);
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w(LogUtil.getTag(), "signInResult:failed code=" + e.getStatusCode());
                Dialogs.showToast(context, R.string.google_login_failed);
            }
        } else {
            Log.w(LogUtil.getTag(), "Context and sign in result cannot be null.");
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS; otherwise it shows a resolvable error
     * dialog (request code 602) or a not-supported toast and returns false.
     */
    private static boolean checkPlayServices(BaseActivity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                showGoogleError(context, result);
            } else {
                Dialogs.showToast(context, R.string.device_not_supported);
            }
            return false;
        }
        return true;
    }

    private static void showGoogleError(BaseActivity context, int result) {
        GoogleApiAvailability.getInstance().getErrorDialog(context, result, 602).show();
    }

    public static void handle(final BaseActivity context,
                              final GooglePlayServicesAvailabilityException e) {
        // Dialogs must be shown on the main thread, and the caller is a background task, so the
        // work is posted with runOnUiThread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int statusCode = e.getConnectionStatusCode();
                GoogleApiAvailability.getInstance()
                        .getErrorDialog(context, statusCode, 603).show();
            }
        });
    }

    public static void handle(final BaseActivity context,
                              final UserRecoverableAuthException e) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent recoveryIntent = e.getIntent();
                // The consent screen is started with request code 603, which onActivityResult here
                // does not treat as a sign-in result.
                context.startActivityForResult(recoveryIntent, 603);
            }
        });
    }
}
