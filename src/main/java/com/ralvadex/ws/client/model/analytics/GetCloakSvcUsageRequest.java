/*
 * Describes a session-authenticated GET of cloak usage for one requestor within an account, the
 * two properties standing for the {account} and {requestor} path segments.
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
@ServiceEndpoint(method = "GET", path = "/analytics/svcusages/cloak/{account}/{requestor}")
public class GetCloakSvcUsageRequest extends Request {
    /**
     * Optional but validated: a rejected account name is reported as
     * ServiceError.INVALID_ACCOUNT_NAME.
     */
    public final StringProperty account = (StringProperty) newStringProperty("account").trim().optional()
            .with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));

    /**
     * The requestor is trimmed and checked as an email address, failing with
     * ServiceError.INVALID_EMAIL.
     */
    public final StringProperty requestor = (StringProperty) newStringProperty("requestor").trim().optional()
            .with(Validators.email(ServiceError.INVALID_EMAIL));

    public GetCloakSvcUsageRequest(Context context) {
        super(context);
    }
}
