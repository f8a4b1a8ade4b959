/*
 * Requests USER_CLKCERT keys from GET /keys/user/clkcert for one user, identified by user_id. That
 * id must pass the email validator or fail with INVALID_EMAIL.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.annotation.JsonIgnore;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/keys/user/clkcert")
public class GetUserClkCertKeyRequest extends GetResourceKeyRequest {

    public final StringProperty userId = (StringProperty) newStringProperty("user_id").required().with(Validators.email(ServiceError.INVALID_EMAIL));

    public GetUserClkCertKeyRequest(Context context) {
        super(context);
    }

    @JsonIgnore
    @Override
    public ResourceType getResourceType() {
        return ResourceType.USER_CLKCERT;
    }

    @JsonIgnore
    @Override
    public String getResourceId() {
        return userId.get();
    }
}
