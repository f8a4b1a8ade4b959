/*
 * Declares a session-authenticated PUT on /users/{email}/endpoints/{ep_id} that sets one
 * endpoint's status. Unlike the optional status in UpdateUserRequest, endpoint_status here is
 * required. It is checked as an EntityStatus, and INVALID_ENDPOINT_STATUS is the error code.
 */
package com.ralvadex.ws.client.model.user.endpoint;

import android.content.Context;

import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Request to update user endpoint information.
 *
 */
@ServiceEndpoint(method = "PUT", path = "/users/{email}/endpoints/{ep_id}")
@Authentication(Authentication.Type.SESSION)
public class UpdateUserEndpointRequest extends SingleEndpointRequestBase {

    /**
     * New entity status.
     */
    public final Property<EntityStatus> endpointStatus= newProperty("endpoint_status", EntityStatus.class).required()
            .with(Validators.object(EntityStatus.class, ServiceError.INVALID_ENDPOINT_STATUS));

    /**
     * The constructor only forwards the context to SingleEndpointRequestBase.
     */
    public UpdateUserEndpointRequest(Context context) {
        super(context);
    }

}
