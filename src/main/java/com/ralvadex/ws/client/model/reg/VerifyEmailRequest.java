/*
 * Submits an email and its access code by GET to /registration/verify-email. It uses
 * authentication type NONE, while the other registration requests use APP. Both fields are
 * required and validated.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "GET", path = "/registration/verify-email")
@Authentication(Authentication.Type.NONE)
public class VerifyEmailRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    public final StringProperty code = (StringProperty) newStringProperty("code").required().with(Validators.string(ServiceError.INVALID_ACCESS_CODE));
    /**
     * json is a plain boolean property with no required or optional marker.
     */
    public final BooleanProperty json = newBooleanProperty("json");

    public VerifyEmailRequest(Context context) {
        super(context);
    }
}
