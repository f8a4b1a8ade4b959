/*
 * Declares a session-authenticated GET on /users/{email}/endpoints that lists a user's endpoints.
 * It builds on QueryRequest rather than SingleUserRequestBase, so it declares its own email
 * property. That property is trimmed, lowercased, required and checked as an email under
 * INVALID_EMAIL.
 */
package com.ralvadex.ws.client.model.user.endpoint;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Query user endpoint information.
 *
 */
@ServiceEndpoint(method = "GET", path = "/users/{email}/endpoints")
@Authentication(Authentication.Type.SESSION)
public class QueryUserEndpointRequest extends QueryRequest {

    /**
     * Email address of user (to query information against).
     */
    public final StringProperty email = (StringProperty) newStringProperty("email").trim().lower().required()
            .with(Validators.email(ServiceError.INVALID_EMAIL));

    /**
     * Only passes the context up to QueryRequest.
     */
    public QueryUserEndpointRequest(Context context) {
        super(context);
    }

}
