/*
 * Declares a session-authenticated GET on /users/{email} that fetches one user's profile. It adds
 * no properties of its own, so everything it carries comes from SingleUserRequestBase.
 */
package com.ralvadex.ws.client.model.user.admin;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.user.SingleUserRequestBase;

/**
 * Get user profile information.
 *
 */
@ServiceEndpoint(method = "GET", path = "/users/{email}")
@Authentication(Authentication.Type.SESSION)
public class GetUserProfileRequest extends SingleUserRequestBase {

	public GetUserProfileRequest(Context context) {
		super(context);
	}

}
