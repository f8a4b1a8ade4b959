/*
 * Describes a session-authenticated GET that reads one named config entry of an account, with the
 * name property standing for the {name} segment of the path.
 */
package com.ralvadex.ws.client.model.account.config;

import android.content.Context;

import com.ralvadex.ws.client.model.account.SingleAccountRequestBase;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringProperty;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/accounts/{account_name}/config/{name}")
public class GetAccountConfigRequest extends SingleAccountRequestBase {
    /**
     * Trimmed and marked required, so the caller must set a name before the request is complete.
     */
    public final StringProperty name = (StringProperty) newStringProperty("name").trim().required();

    public GetAccountConfigRequest(Context context) {
        super(context);
    }
}
