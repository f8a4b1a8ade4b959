/*
 * Stores a JWT login on the saved user credential and then starts the automatic login.
 */
package com.ralvadex.jwt;

import android.util.Log;

import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.UserCredential;

public class JwtHelper {

    public static void startLogin(BaseActivity context, String email, String issuer, String claim) {
        // A bad email or an empty claim ends the call silently; the issuer is not validated.
        if (!TextUtil.isValidEmail(email) || TextUtil.isEmpty(claim)) {
            Log.w(LogUtil.getTag(), "Invalid email and/or jwt claim");
            return;
        }

        UserCredential credential = UserCredential.load(context);

        // An existing session is kept, and the credential is left unchanged.
        if (credential.hasSession()) {
            Log.i(LogUtil.getTag(), "Already has session.");
            return;
        }

        credential.authMethod.set(AuthMethod.JWT);
        credential.jwtIssuer.set(issuer);
        credential.jwtClaims.set(claim);
        credential.user.set(email);

        // The credential must be saved before autoLogin, which reads the stored credential.
        credential.save(context);

        BaseLoginHelper.autoLogin(context, null);
    }
}
