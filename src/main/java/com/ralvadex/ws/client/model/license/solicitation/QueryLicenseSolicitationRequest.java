/*
 * Describes a session-authenticated GET over /licenses/solicitations. It can be narrowed by
 * optional solicitor and approver emails, on top of what the RangeQueryRequest base carries.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/licenses/solicitations")
public class QueryLicenseSolicitationRequest extends RangeQueryRequest {

    /**
     * Both filters are read back trimmed and lower-cased. Each email check runs only when its
     * field exists, so either filter or both may be left unset, and each reports its own error.
     */
    public final StringProperty solicitor = newStringProperty("solicitor").lower().trim().optional()
            .with(Validators.email(ServiceError.INVALID_SOLICITOR));
    public final StringProperty approver = newStringProperty("approver").lower().trim().optional()
            .with(Validators.email(ServiceError.INVALID_APPROVER));

    public QueryLicenseSolicitationRequest(Context context) {
        super(context);
    }
}
