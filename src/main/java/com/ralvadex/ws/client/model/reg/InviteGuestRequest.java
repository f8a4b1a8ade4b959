/*
 * Builds the app-authenticated POST to /registration/invite with three required properties: a list
 * of guest strings, the referrer's email and a device type. The properties are final fields, so
 * each request instance creates its own set while it is being constructed.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "POST", path = "/registration/invite")
@Authentication(Authentication.Type.APP)
public class InviteGuestRequest extends Request {
    /**
     * guests is only marked required and has no validator, so single entries are not checked as
     * email addresses here.
     */
    public final StringListProperty guests = (StringListProperty) newStringListProperty("guests").required();
    public final StringProperty referrer = (StringProperty) newStringProperty("referrer").trim().lower().required().with(Validators.email(ServiceError.INVALID_EMAIL));
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().lower().required();

    public InviteGuestRequest(Context context) {
        super(context);
    }
}
