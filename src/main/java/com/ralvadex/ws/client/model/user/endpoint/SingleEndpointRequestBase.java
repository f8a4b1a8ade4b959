/*
 * Serves as the shared base for requests that address a single endpoint of a single user. On top
 * of SingleUserRequestBase it adds a required ep_id property, which is checked as a TimeUUID under
 * INVALID_ENDPOINT_ID. The property name ep_id matches the {ep_id} placeholder in the paths that
 * subclasses declare.
 */
package com.ralvadex.ws.client.model.user.endpoint;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.model.user.SingleUserRequestBase;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Base class of requests for single endpoint.
 *
 */
@Authentication(Authentication.Type.SESSION)
public class SingleEndpointRequestBase extends SingleUserRequestBase {

    /**
     * A TimeUUID for the endpoint.
     */
    public final UuidProperty endpointId = (UuidProperty) newUuidProperty("ep_id").required()
            .with(Validators.timeuuid(ServiceError.INVALID_ENDPOINT_ID));
    
    public SingleEndpointRequestBase(Context context) {
        super(context);
    }
}
