/*
 * Describes a session-authenticated POST that writes one name/value config entry for an account.
 * Both properties are trimmed and required, and the name is also lowercased and validated.
 */
package com.ralvadex.ws.client.model.account.config;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.SingleAccountRequestBase;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/accounts/{account_name}/config")
public class UpdateAccountConfigRequest extends SingleAccountRequestBase {
    /**
     * Lowercasing makes Foo and foo reach the service as the same name; a name failing
     * Validators.string is reported as ServiceError.INVALID_REQUEST.
     */
    public final StringProperty name = (StringProperty) newStringProperty("name").trim().lower().required()
            .with(Validators.string(ServiceError.INVALID_REQUEST));

    /**
     * Unlike name, the value keeps its case and has no validator beyond being required.
     */
    public final StringProperty value = (StringProperty) newStringProperty("value").trim().required();

    public UpdateAccountConfigRequest(Context context) {
        super(context);
    }
}
