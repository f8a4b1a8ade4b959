/*
 * Stores a delivered OAuth token in the saved UserCredential and starts the automatic login.
 * onClick runs first: it shows the sign-in dialog and records the OAUTH method and the chosen
 * provider. Later a token source such as GetGoogleTokenTask calls the instance handle through
 * TokenHandler, which forwards to the static handle. That method writes the token only when no
 * session exists and the stored method and provider match the delivering one.
 */
package com.ralvadex.oauth;

import android.util.Log;

import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.Date;

public class OAuthHelper implements TokenHandler {
    private BaseActivity context;

    public OAuthHelper(BaseActivity context) {
        this.context = context;
    }

    public static void handle(BaseActivity context,
                              OAuthProvider oauthProvider, String oauthToken, Date expiresAt, String oauthEmail) {
        // Reloaded on every call, so values written by onClick are seen here.
        UserCredential cred = UserCredential.load(context);

        // Should not be logged in at this point
        Log.d(LogUtil.getTag(), "hasSession " + cred.hasSession());
        Log.d(LogUtil.getTag(), "cred.authMethod.get() " + cred.authMethod.get());
        Log.d(LogUtil.getTag(), "cred.oauthProvider " + cred.oauthProvider);

        if (!cred.hasSession()) {
            // With no stored method it defaults to OAUTH, but the token is still stored only if
            // the provider check below passes.
            if (cred.authMethod.get() == null) {
                cred.authMethod.set(AuthMethod.OAUTH);
            }

            // A token from a provider other than the one stored in the credential is ignored, and
            // so is any token when the method is not OAUTH.
            if (cred.authMethod.equalsValue(AuthMethod.OAUTH) && cred.oauthProvider.equals(oauthProvider)) {
                if (oauthEmail != null ) {
                    // A null email keeps the user already stored.
                    cred.user.set(oauthEmail);
                }
                Log.d(LogUtil.getTag(), "bf set token, present: " + (oauthToken != null));
                cred.oauthToken.set(oauthToken);
                // A null expiry leaves the previously stored expiry unchanged.
                if ( expiresAt != null ) {
                    cred.oauthTokenExpiresAt.set(expiresAt);
                }

                Log.d(LogUtil.getTag(), "before save cred");

                // The credential is written before autoLogin is started.
                cred.save(context);

                Log.d(LogUtil.getTag(), "after save cred");
                BaseLoginHelper.autoLogin(context, null);
            }
        }
    }

    @Override
    public void handle(OAuthProvider oauthProvider, String oauthToken, Date expiresAt, String oauthEmail) {
        handle(context, oauthProvider, oauthToken, expiresAt, oauthEmail);
    }

    /**
     * Records the method and provider before any token exists, so the provider check in handle can
     * match when the token arrives.
     */
    public static void onClick(BaseActivity context, OAuthProvider oauthProvider) {
        BaseLoginHelper.showSignInDialog(context);
        UserCredential cred = UserCredential.load(context);
        cred.authMethod.set(AuthMethod.OAUTH);
        cred.oauthProvider.set(oauthProvider);
        cred.save(context);
    }
}
