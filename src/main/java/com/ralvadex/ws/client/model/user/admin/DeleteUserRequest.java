/*
 * Declares the DELETE request on /users/{email} that removes one user. It is sent with session
 * authentication and adds no properties beyond those inherited from SingleUserRequestBase.
 */
package com.ralvadex.ws.client.model.user.admin;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.user.SingleUserRequestBase;

/**
 * Request to remove user.
 *
 */
@ServiceEndpoint(method = "DELETE", path = "/users/{email}")
@Authentication(Authentication.Type.SESSION)
public class DeleteUserRequest extends SingleUserRequestBase {

    public DeleteUserRequest(Context context) {
        super(context);
    }

}
