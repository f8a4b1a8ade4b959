/*
 * Runs off the main thread to obtain an OAuth access token for one email from the device's
 * "com.google" accounts, then passes it to a TokenHandler with a one-hour expiry. fetchToken needs
 * the GET_ACCOUNTS permission and turns every failure into a null result. Play services and
 * consent errors go to GoogleHelper.handle, which moves the UI work onto the activity's thread.
 * When no token is obtained, open dialogs are dismissed instead of calling the handler.
 */
package com.ralvadex.oauth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.DateUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

public class GetGoogleTokenTask extends AsyncTask<Void, Void, Void> {
    /**
     * Asks for OpenID and email access; the "oauth2:" prefix followed by a space-separated list is
     * the scope form GoogleAuthUtil.getToken accepts.
     */
    private static final String SCOPE = "oauth2:openid email";

    private BaseActivity context;
    private String email;
    private TokenHandler callback;

    public GetGoogleTokenTask(BaseActivity context, String email, TokenHandler callback) {
        this.context = context;
        this.email = email;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Get the Token
        String token = fetchToken();

        Log.d(LogUtil.getTag(), "Has Google Token: " + (token != null) + " for user: " + email);
        if (token != null) {
            // getToken returns only the token string and no lifetime, so the expiry is set to one
            // hour from now; the handler is invoked on this background thread.
            callback.handle(OAuthProvider.GOOGLE, token, DateUtil.hoursFromNow(1L), email);
        } else {
            // A null token covers every failure path (missing permission, no matching account, any
            // caught exception), so nothing is handed to the callback.
            Dialogs.dismissDialogs(context);
        }
        return null;
    }

    /**
     * Never throws; each failure is logged or forwarded to GoogleHelper and ends in the final
     * return null, which doInBackground treats as failure.
     */
    protected String fetchToken() {
        try {
            // Without GET_ACCOUNTS the account list cannot be read, so the lookup is skipped and
            // null is returned.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                AccountManager am = AccountManager.get(context);
                Account[] array = am.getAccountsByType("com.google");
                Log.w(LogUtil.getTag(), "accounts size: " + array.length);
                for (int i = 0; i < array.length; i++) {
                    Account acct = array[i];
                    Log.w(LogUtil.getTag(), "account name: " + acct.name);
                    // The first account whose name equals the email wins; getToken blocks on
                    // network I/O, which is why it runs inside doInBackground.
                    if (TextUtil.equal(acct.name, email)) {
                        return GoogleAuthUtil.getToken(context, acct, SCOPE );
                    }
                }
                Log.w(LogUtil.getTag(), "Account not found with email: " + email);
            } else {
                Log.w(LogUtil.getTag(), "No permission to get query accounts");
            }
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // Play services is missing or needs updating; GoogleHelper shows the resolution dialog
            // on the UI thread and this attempt returns null.
            GoogleHelper.handle(context, playEx);
        } catch (UserRecoverableAuthException userAuthEx) {
            // The user must grant consent first; the recovery screen is launched, but this run
            // still returns null.
            GoogleHelper.handle(context, userAuthEx);
        } catch (GoogleAuthException fatalException) {
            Log.w(LogUtil.getTag(), "Fatal error when getting google token.", fatalException);
        } catch ( Throwable t ) {
            Log.w(LogUtil.getTag(), "Unable to get google token.", t);
        }
        return null;
    }
}
