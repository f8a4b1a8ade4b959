/*
 * Reply to the revoke request; it adds no fields to the base Response.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.ws.client.model.common.Response;

public class RevokeAuthTokenResponse extends Response {

}
