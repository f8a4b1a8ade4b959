/*
 * Fetches one user by GET /users/{email} under session authentication; the required, lowercased
 * email comes from SingleUserRequestBase.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@ServiceEndpoint(method = "GET", path = "/users/{email}")
@Authentication(Authentication.Type.SESSION)
public class GetUserInfoRequest extends SingleUserRequestBase {
    public GetUserInfoRequest(Context context) {
        super(context);
    }
}
