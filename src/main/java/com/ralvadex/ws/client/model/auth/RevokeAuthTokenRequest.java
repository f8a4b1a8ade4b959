/*
 * Describes a DELETE to /auth sent with the current user session. It has no fields of its own and,
 * unlike the other requests here, is not Serializable.
 */
package com.ralvadex.ws.client.model.auth;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "DELETE", path = "/auth")
public class RevokeAuthTokenRequest extends Request {

	public RevokeAuthTokenRequest(Context context) {
		super(context);
	}
}
