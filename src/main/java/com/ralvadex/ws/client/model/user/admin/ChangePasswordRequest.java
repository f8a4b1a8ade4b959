package com.ralvadex.ws.client.model.user.admin;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.user.SingleUserRequestBase;
import com.ralvadex.ws.client.utils.Validators;

import javax.validation.constraints.NotNull;

/**
 * Request to change user password.
 *
 */
@ServiceEndpoint(method = "PUT", path = "/users/{email}/changepwd")
@Authentication(Authentication.Type.SESSION)
public class ChangePasswordRequest extends SingleUserRequestBase {

    /**
     * Original(current) password.
     */
    public final StringProperty origPassword = (StringProperty) newStringProperty("orig_password").trim().required()
            .with(Validators.string(ServiceError.INVALID_PASSWORD));

    /**
     * New password to set.
     */
    public final StringProperty password = (StringProperty) newStringProperty("password").trim().required()
            .with(Validators.string(ServiceError.INVALID_PASSWORD));

    /**
     * The new password in clear, kept on the device and never sent.
     */
    public final StringProperty newPassword = newStringProperty("_new_password");

    /**
     * (Optional) New user profile name.
     */
    public final StringProperty name = newStringProperty("name").trim();

    /**
     * The Initialization Vector (IV) for the new password.
     */
    public final StringProperty iv = (StringProperty) newStringProperty("iv").trim().required();

    /**
     * Sends PUT to the user's changepwd path with a session. origPassword, password and iv are
     * trimmed and required; both passwords fail with INVALID_PASSWORD. name is optional and
     * trimmed.
     */
    public ChangePasswordRequest(@NotNull Context context) {
        super(context);
    }

}
