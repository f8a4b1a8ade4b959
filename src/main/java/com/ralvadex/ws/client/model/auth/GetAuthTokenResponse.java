/*
 * Holds the result of a token request: the account and its role, the token's UUID, the token and a
 * cache key as Base64 data, its expiry time, a list of required actions and an email address.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Only id, error_code and error_msg have a fixed serialization order; Jackson writes the other
 * properties after them.
 */
@JsonPropertyOrder({
	"id",
	"error_code",
	"error_msg"
})
public class GetAuthTokenResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	public final StringProperty account = newStringProperty("account");

	public final StringProperty accountRole = newStringProperty("account_role");

	public final UuidProperty tokenId = newUuidProperty("token_id");

	public final Base64Property token = newBase64Property("token");

	public final Base64Property cacheKey = newBase64Property("cache_key");

	public final TimestampProperty expiresAt = newTimestampProperty("expires_at");

	public final StringListProperty actionRequired = newStringListProperty("action_required");

	public final StringProperty email = newStringProperty("email");
}
