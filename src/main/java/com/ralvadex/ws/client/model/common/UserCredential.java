/*
 * Holds a user's login inputs and session token. It keeps an in-memory credential held by
 * ApiManager in step with a persisted copy in SettingsManager: save writes both, clearSession
 * empties both, and load falls back to the persisted copy when no session is live. hasSession
 * checks that a session token exists and has not expired, while isValid checks the login inputs
 * each auth method needs. Request.computeSignature reads user, authTokenId and authToken from this
 * class.
 */
package com.ralvadex.ws.client.model.common;

import android.content.Context;
import android.util.Log;

import com.ralvadex.data.JsonBundle;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

public class UserCredential extends Model implements Cloneable {
    /**
     * The only required property; isValid returns false without it.
     */
    public final Property<AuthMethod> authMethod = newProperty("auth_method", AuthMethod.class).required()
            .with(Validators.object(AuthMethod.class, LocalError.CLIENT_INVALID_AUTH_METHOD));
    /**
     * Trimmed and lowercased, so differently cased input yields the same stored user.
     */
    public final StringProperty user = (StringProperty) newStringProperty("user").trim().lower().optional()
            .with(Validators.email(LocalError.CLIENT_INVALID_EMAIL));
    public final StringProperty account = (StringProperty) newStringProperty("account").trim().lower().optional()
            .with(Validators.account(LocalError.CLIENT_INVALID_ACCOUNT));
    public final StringProperty accountRole = newStringProperty("account_role").trim().lower();
    public final StringProperty password = (StringProperty) newStringProperty("password").trim().optional()
            .with(Validators.password(LocalError.CLIENT_WEAK_PASSWORD));
    public final Base64Property privateKey = (Base64Property) newBase64Property("private_key").trim().optional()
            .with(Validators.base64(LocalError.CLIENT_INVALID_CERT));
    public final Base64Property cacheKey = newBase64Property("cache_key");
    public final StringListProperty actionRequired = newStringListProperty("action_required");
    /**
     * authToken, authTokenId and authTokenExpiresAt make up the session that hasSession checks.
     */
    public final Base64Property authToken = (Base64Property) newBase64Property("auth_token").optional()
            .with(Validators.base64(LocalError.CLIENT_INVALID_TOKEN));
    public final UuidProperty authTokenId = (UuidProperty) newUuidProperty("auth_token_id").optional()
            .with(Validators.timeuuid(LocalError.CLIENT_INVALID_TOKEN_ID));
    public final TimestampProperty authTokenExpiresAt = (TimestampProperty) newTimestampProperty("auth_token_expires_at").optional()
            .with(Validators.timestamp(LocalError.CLIENT_INVALID_TOKEN_EXPIRY));

    public final StringProperty oauthProvider = newStringProperty("oauth_provider");
    public final StringProperty oauthToken = newStringProperty("oauth_token");
    /**
     * isValid treats this as the expiry time of oauthToken.
     */
    public final TimestampProperty oauthTokenExpiresAt = newTimestampProperty("oauth_refresh_token_expires_at");
    public final StringProperty oauthRefreshToken = newStringProperty("oauth_refresh_token");

    public final StringProperty tokenAccountName = newStringProperty("token_account_name").trim();
    public final StringProperty gatewayUserId = newStringProperty("gateway_user_id").trim();
    public final StringProperty gatewayTokenId = newStringProperty("gateway_token_id").trim();

    public final StringProperty jwtIssuer = newStringProperty("jwt_issuer").trim();
    public final StringProperty jwtClaims = newStringProperty("jwt_claims").trim();

    public UserCredential() {
    }

    public UserCredential(JsonBundle copy) {
        super(copy);
    }

    public static UserCredential current(Context context) {
        // Returns whatever ApiManager holds, with no check that it has a session.
        UserCredential current = ApiManager.getInstance(context).getCredential();
        return current;
    }

    public static UserCredential load(Context context) {
        UserCredential userCredential = current(context);
        // A live in-memory session wins over the stored copy.
        if (userCredential.hasSession()) {
            return userCredential;
        }

        UserCredential saved = SettingsManager.getCredential(context);
        // The stored fields are copied into the object returned by current rather than returned as
        // a separate instance.
        saved.copyTo(userCredential);
        return userCredential;
    }

    public static void clearSession(Context context) {
        // Storage is cleared and committed first; the in-memory credential is then replaced with
        // an empty one, so hasSession returns false afterwards.
        SettingsManager.setCredential(context, null);
        SettingsManager.commit(context);

        ApiManager.getInstance(context).setCredential(new UserCredential());
    }

    public void save(Context context) {
        // Storage is committed before this object becomes ApiManager's credential, so both hold
        // the same data.
        SettingsManager.setCredential(context, this);
        SettingsManager.commit(context);

        ApiManager.getInstance(context).setCredential(this);
    }

    public boolean hasSession() {
        if (this.authMethod.exists() && this.user.exists() && this.authToken.exists() && this.authTokenId.exists()) {
            // A missing expiry means the session never expires. Expiry is compared in milliseconds
            // and must be strictly later than now, so an expiry equal to the current time counts
            // as expired.
            if (!this.authTokenExpiresAt.exists() || this.authTokenExpiresAt.get() > System.currentTimeMillis()) {
                return true;
            }
        }

        return false;
    }

    public boolean isValid() {
        AuthMethod method = this.authMethod.get();
        // A method and a user are needed for every auth method before any method-specific check
        // runs.
        if (method == null || this.user.isEmpty()) {
            Log.w(LogUtil.getTag(), "No auth method or user.");
            return false;
        }
        if (method == AuthMethod.PASSWORD) {
            if (this.password.isEmpty()) {
                Log.w(LogUtil.getTag(), "User/password cannot be empty for password login.");
                return false;
            }
        } else if (method == AuthMethod.OAUTH) {
            if (this.oauthToken.isEmpty()
                    || (this.oauthTokenExpiresAt.exists() && this.oauthTokenExpiresAt.get() < System.currentTimeMillis())) {
                Log.w(LogUtil.getTag(), "OAuth token cannot be empty/expired for password login.");
                return false;
            }
        } else if (method == AuthMethod.CERTIFICATE) {
            if (this.privateKey.isEmpty()) {
                Log.w(LogUtil.getTag(), "Private key cannot be empty for cert login.");
                return false;
            }
        } else if (method == AuthMethod.JWT) {
            if (this.jwtIssuer.isEmpty() || this.jwtClaims.isEmpty()) {
                Log.w(LogUtil.getTag(), "JWT issuer/claims cannot be empty for jwt login.");
                return false;
            }
        } else if (method == AuthMethod.GATEWAY_TOKEN) {
            // Gateway login needs all three values, the token id, the gateway user id and the
            // token account name.
            if (this.gatewayTokenId.isEmpty() || this.gatewayUserId.isEmpty() || this.tokenAccountName.isEmpty()) {
                Log.w(LogUtil.getTag(), "Gateway token login parameters incomplete.");
                return false;
            }
        } else {
            // Any other method is rejected, including one added to AuthMethod later.
            Log.w(LogUtil.getTag(), "Unsupported auth method: " + method);
            return false;
        }

        return true;
    }

}
