/*
 * Declares a session-authenticated DELETE on /users/{email}/endpoints/{ep_id} that removes one
 * endpoint of a user. Its required, TimeUUID-checked ep_id property comes from
 * SingleEndpointRequestBase.
 */
package com.ralvadex.ws.client.model.user.endpoint;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

/**
 * Request to remove user endpoint.
 *
 */
@ServiceEndpoint(method = "DELETE", path = "/users/{email}/endpoints/{ep_id}")
@Authentication(Authentication.Type.SESSION)
public class DeleteUserEndpointRequest extends SingleEndpointRequestBase {

    public DeleteUserEndpointRequest(Context context) {
        super(context);
    }
}
