/*
 * Model holding login inputs as named properties: auth method, user (built with lower() and
 * trim()), password (built with trim()), OAuth provider, OAuth token, a token expiry timestamp and
 * an mfa number. Each string is the key the property is registered under in the Model;
 * oauthTokenExpiresAt uses the key oauth_refresh_token_expires_at.
 */
package com.ralvadex.ui;

import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class LoginParameter extends Model {
    public final Property<AuthMethod> authMethod = newProperty("auth_method", AuthMethod.class);
    public final StringProperty user = newStringProperty("user").lower().trim();
    public final StringProperty password = newStringProperty("password").trim();
    public final Property<OAuthProvider> oauthProvider = newProperty("oauth_provider", OAuthProvider.class);
    public final StringProperty oauthToken = newStringProperty("oauth_token");
    public final TimestampProperty oauthTokenExpiresAt = newTimestampProperty("oauth_refresh_token_expires_at");
    public final LongProperty mfa = newLongProperty("mfa");
}
