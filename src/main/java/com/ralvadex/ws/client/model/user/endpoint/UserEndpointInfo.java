package com.ralvadex.ws.client.model.user.endpoint;

/**
 * A user endpoint in the "list" of QueryUserEndpointResponse. No caller reads an endpoint's
 * fields, so none are declared; JsonUtil's mapper ignores the keys the server sends.
 */
public class UserEndpointInfo {
}
