/*
 * Holds the reply to the parameter request: a server timestamp, the allowed sign-in methods
 * decoded into AuthMethod constants, and a set of OAuth provider names.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.List;

/**
 * Jackson writes the listed keys first, in this order, and writes any remaining properties after
 * them.
 */
@JsonPropertyOrder({
	"id",
	"error_code",
	"error_msg",
	"timestamp"
})
public class GetAuthParameterResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	public final TimestampProperty timestamp = newTimestampProperty("timestamp");

	public final Property<List<AuthMethod>> allowedMethods = newProperty("allowed_methods", new TypeReference<List<AuthMethod>>() {});

	public final StringSetProperty oauthProviders = newStringSetProperty("oauth_providers");
}
