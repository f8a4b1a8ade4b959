/*
 * Describes a session-authenticated GET of the fixed cloak config path for one account; it
 * declares no properties of its own and only hands the context to its base class.
 */
package com.ralvadex.ws.client.model.account.config;

import android.content.Context;

import com.ralvadex.ws.client.model.account.SingleAccountRequestBase;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/accounts/{account_name}/config/cloak")
public class QueryAccountConfigsForCloakRequest extends SingleAccountRequestBase {
    public QueryAccountConfigsForCloakRequest(Context context) {
        super(context);
    }
}
