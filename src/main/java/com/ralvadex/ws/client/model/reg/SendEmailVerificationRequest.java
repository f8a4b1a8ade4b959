/*
 * Sends an app-authenticated POST to /registration/verify-email for a required, email-validated
 * address. VerifyEmailRequest sends a GET to the same path and carries the email together with an
 * access code.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "POST", path = "/registration/verify-email")
@Authentication(Authentication.Type.APP)
public class SendEmailVerificationRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    /**
     * device_type is trimmed but not lowercased, and a string validator checks it, reporting
     * INVALID_DEVICE_TYPE.
     */
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().required().with(Validators.string(ServiceError.INVALID_DEVICE_TYPE));

    public SendEmailVerificationRequest(Context context) {
        super(context);
    }
}
