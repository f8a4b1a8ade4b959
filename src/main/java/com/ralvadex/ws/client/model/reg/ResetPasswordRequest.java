/*
 * Describes the PUT to /registration/password-reset that carries the email, the new password and
 * the access code. All three are required, and each has a validator with its own ServiceError. The
 * POST requests share this path, so only the HTTP method tells this request apart from them.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "PUT", path = "/registration/password-reset")
@Authentication(Authentication.Type.APP)
public class ResetPasswordRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    public final StringProperty password = (StringProperty) newStringProperty("password").required().with(Validators.string(ServiceError.INVALID_PASSWORD));
    public final StringProperty code = (StringProperty) newStringProperty("code").required().with(Validators.string(ServiceError.INVALID_ACCESS_CODE));

    public ResetPasswordRequest(Context context) {
        super(context);
    }
}
