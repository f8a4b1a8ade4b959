/*
 * Updates one user's profile by PUT /users/{email}, with the required email inherited from
 * SingleUserRequestBase. Every profile field is trimmed and optional, so a request can carry any
 * subset of them, and custom holds string-to-string pairs.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

@ServiceEndpoint(method = "PUT", path = "/users/{email}")
@Authentication(Authentication.Type.SESSION)
public class UpdateUserRequest extends SingleUserRequestBase {

    /**
     * None of these fields has a validator; only the inherited email is checked.
     */
    public final StringProperty name = (StringProperty) newStringProperty("name").trim().optional();
    public final StringProperty phone = (StringProperty) newStringProperty("phone").trim().optional();
    public final StringProperty address = (StringProperty) newStringProperty("address").trim().optional();
    public final StringProperty postalCode = (StringProperty) newStringProperty("postal_code").trim().optional();
    public final StringProperty avatar = (StringProperty) newStringProperty("avatar").trim().optional();
    public final StringProperty country = (StringProperty) newStringProperty("country").trim().optional();
    public final StringProperty gender = (StringProperty) newStringProperty("gender").trim().optional();
    /**
     * keystore is a plain string here, while RegisterUserRequest sends it as a validated
     * KeystoreType.
     */
    public final StringProperty keystore = (StringProperty) newStringProperty("keystore").trim().optional();
    /**
     * custom is only marked optional, with no trim or validator.
     */
    public final StringMapProperty custom = (StringMapProperty) newStringMapProperty("custom").optional();

    public UpdateUserRequest(Context context) {
        super(context);
    }
}
