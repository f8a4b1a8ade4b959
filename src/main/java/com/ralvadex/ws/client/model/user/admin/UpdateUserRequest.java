/*
 * Declares a session-authenticated PUT on /users/{email} that changes a user's status, password,
 * role or contact details. Every added property is optional. Status and role are checked against
 * their enum types, with INVALID_USER_STATUS and INVALID_USER_ROLE as the error codes. The
 * password is trimmed and then checked with the string validator under INVALID_PASSWORD. Name,
 * phone, address and postal code are only trimmed and have no validator, so any text is accepted
 * for them.
 */
package com.ralvadex.ws.client.model.user.admin;

import android.content.Context;

import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.enumeration.UserAccountRole;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.user.SingleUserRequestBase;
import com.ralvadex.ws.client.utils.Validators;

/**
 * Request to update user information.
 *
 */
@ServiceEndpoint(method = "PUT", path = "/users/{email}")
@Authentication(Authentication.Type.SESSION)
public class UpdateUserRequest extends SingleUserRequestBase {

    /**
     * (Optional) Update entity status.
     */
    public final Property<EntityStatus> status = newProperty("status", EntityStatus.class).optional()
            .with(Validators.object(EntityStatus.class, ServiceError.INVALID_USER_STATUS));

    /**
     * (Optional) New password to set.
     */
    public final StringProperty password = (StringProperty) newStringProperty("password").trim().optional()
            .with(Validators.string(ServiceError.INVALID_PASSWORD));

    /**
     * (Optional) New user role.
     */
    public final Property<UserAccountRole> role = newProperty("role", UserAccountRole.class).optional()
            .with(Validators.object(UserAccountRole.class, ServiceError.INVALID_USER_ROLE));

    /**
     * (Optional) New friendly user name.
     */
    public final StringProperty name = newStringProperty("name").trim();

    /**
     * (Optional) New phone number.
     */
    public final StringProperty phone = newStringProperty("phone").trim();

    /**
     * (Optional) New address.
     */
    public final StringProperty address = newStringProperty("address").trim();

    /**
     * (Optional) New postal code.
     */
    public final StringProperty postalCode = newStringProperty("postal_code").trim();

    /**
     * The constructor only hands the context to SingleUserRequestBase. All properties are set up
     * by the field initializers above.
     */
    public UpdateUserRequest(Context context) {
        super(context);
    }

}
