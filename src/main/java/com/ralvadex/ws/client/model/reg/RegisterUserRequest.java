/*
 * Models the app-authenticated signup POST to /registration/signup. Only email and device_type are
 * marked required; campaign id, keystore, access code and the sign-in pair are optional, and
 * password and name carry neither marker. Each enum-typed property pairs a class token with
 * Validators.object, so its value is checked against KeystoreType or SigninType and a failure
 * reports that property's own ServiceError.
 */
package com.ralvadex.ws.client.model.reg;

import android.content.Context;

import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.enumeration.SigninType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "POST", path = "/registration/signup")
@Authentication(Authentication.Type.APP)
public class RegisterUserRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").required().with(Validators.email(ServiceError.INVALID_EMAIL));
    /**
     * password gets a string validator but, unlike email, is not chained through required().
     */
    public final StringProperty password = (StringProperty) newStringProperty("password").with(Validators.string(ServiceError.INVALID_PASSWORD));
    /**
     * name is created bare, with no trimming, validator or required/optional marker, so it needs
     * no cast.
     */
    public final StringProperty name = newStringProperty("name");

    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().lower().required();

    public final StringProperty campaignId = (StringProperty) newStringProperty("campaign_id").trim().lower().optional();

    public final Property<KeystoreType> keystore = newProperty("keystore", KeystoreType.class).optional().with(Validators.object(KeystoreType.class, ServiceError.INVALID_KEYSTORE_TYPE));
    public final StringProperty code = (StringProperty) newStringProperty("code").optional().with(Validators.string(ServiceError.INVALID_ACCESS_CODE));

    /**
     * signin_type and signin_type_data are declared as a pair, both optional, and each has its own
     * error code.
     */
    public final Property<SigninType> signinType = newProperty("signin_type", SigninType.class).optional().with(Validators.object(SigninType.class, ServiceError.INVALID_SIGNIN_TYPE));
    public final StringProperty signinTypeData = (StringProperty) newStringProperty("signin_type_data").optional().with(Validators.string(ServiceError.INVALID_SIGNIN_TYPE_DATA));

    public RegisterUserRequest(Context context) {
        super(context);
    }
}
