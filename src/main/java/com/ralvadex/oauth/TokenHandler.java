/*
 * Callback that receives a provider's OAuth token, expiry time and account email.
 */
package com.ralvadex.oauth;

import com.ralvadex.enumeration.OAuthProvider;

import java.util.Date;

public interface TokenHandler {
    void handle(OAuthProvider provider, String oauthToken, Date expiresAt, String oauthEmail);
}
