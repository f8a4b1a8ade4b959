/*
 * Sends an app-authenticated POST to /registration/password-reset with a required email and device
 * type, the same method and path as ForgotPasswordRequest. Here device_type is trimmed but not
 * lowercased and is validated with INVALID_DEVICE_TYPE, while ForgotPasswordRequest lowercases it
 * and attaches no validator.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "POST", path = "/registration/password-reset")
@Authentication(Authentication.Type.APP)
public class SendPasswordResetCodeRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().required().with(Validators.string(ServiceError.INVALID_DEVICE_TYPE));

    public SendPasswordResetCodeRequest(Context context) {
        super(context);
    }
}
