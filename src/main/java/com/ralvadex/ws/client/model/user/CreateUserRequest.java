/*
 * Creates a user through POST /users under session authentication. Email is trimmed, lowercased
 * and required; password and device type are trimmed, required and string-validated. Account goes
 * through the account validator and role through the UserAccountRole object validator. The sign-in
 * type and its data are optional, as in RegisterUserRequest, and name is only trimmed.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.enumeration.SigninType;
import com.ralvadex.enumeration.UserAccountRole;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "POST", path = "/users")
@Authentication(Authentication.Type.SESSION)
public class CreateUserRequest extends Request {
    public final StringProperty email = (StringProperty) newStringProperty("email").trim().lower().required().with(Validators.email(ServiceError.INVALID_EMAIL));
    /**
     * Unlike in RegisterUserRequest, password here is trimmed and required.
     */
    public final StringProperty password = (StringProperty) newStringProperty("password").trim().required().with(Validators.string(ServiceError.INVALID_PASSWORD));
    /**
     * This line assigns without a cast, so trim() must return a StringProperty type; the other
     * chains add a cast after required(), optional() or with().
     */
    public final StringProperty name = newStringProperty("name").trim();
    /**
     * account and role carry validators but neither required() nor optional().
     */
    public final StringProperty account = (StringProperty) newStringProperty("account").trim().with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));
    public final Property<UserAccountRole> role = newProperty("role", UserAccountRole.class).with(Validators.object(UserAccountRole.class, ServiceError.INVALID_USER_ROLE));
    public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().required().with(Validators.string(ServiceError.INVALID_DEVICE_TYPE));
    public final Property<SigninType> signinType = newProperty("signin_type", SigninType.class).optional().with(Validators.object(SigninType.class, ServiceError.INVALID_SIGNIN_TYPE));
    public final StringProperty signinTypeData = (StringProperty) newStringProperty("signin_type_data").optional().with(Validators.string(ServiceError.INVALID_SIGNIN_TYPE_DATA));

    public CreateUserRequest(Context context) {
        super(context);
    }
}
