/*
 * Describes the app-authenticated POST to /registration/password-reset, carrying an email checked
 * by the email validator and a device type, both required. SendPasswordResetCodeRequest uses the
 * same method and path and differs only in how it handles device_type.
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
public class ForgotPasswordRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    /**
     * device_type is trimmed and lowercased but, unlike email, has no validator attached.
     */
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().lower().required();


    public ForgotPasswordRequest(Context context) {
        super(context);
    }
}
