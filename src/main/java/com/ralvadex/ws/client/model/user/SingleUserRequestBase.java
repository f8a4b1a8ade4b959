/*
 * Shared parent for requests addressed to one user: it supplies session authentication and an
 * email property that is trimmed, lowercased, required and email-validated. It has no
 * @ServiceEndpoint, so each subclass declares its own method and {email} path.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
public class SingleUserRequestBase extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").trim().lower().required().with(Validators.email(ServiceError.INVALID_EMAIL));

    public SingleUserRequestBase(Context context) {
        super(context);
    }
}
