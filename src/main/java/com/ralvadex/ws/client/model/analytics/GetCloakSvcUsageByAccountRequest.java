/*
 * Describes a session-authenticated GET of cloak usage figures for the account named in the
 * {account} path segment.
 */
package com.ralvadex.ws.client.model.analytics;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/analytics/svcusages/cloak/{account}")
public class GetCloakSvcUsageByAccountRequest extends Request {
    /**
     * Optional, yet trimmed and paired with Validators.account, which reports
     * ServiceError.INVALID_ACCOUNT_NAME when the name is rejected.
     */
    public final StringProperty account = (StringProperty) newStringProperty("account").trim().optional()
            .with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));

    public GetCloakSvcUsageByAccountRequest(Context context) {
        super(context);
    }
}
