/*
 * Holds a Box token refresh response; field names follow its snake_case keys.
 */
package com.ralvadex.oauth;

import java.util.List;

public class BoxRefreshTokenResponse {
    public String access_token;
    public Long expires_in;
    public List<String> restricted_to;
    public String token_type;
    public String refresh_token;
}
