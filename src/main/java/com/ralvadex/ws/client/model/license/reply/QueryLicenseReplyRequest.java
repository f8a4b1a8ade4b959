/*
 * Session-authenticated GET /licenses/replies query built on RangeQueryRequest that can narrow
 * replies by solicitor or approver.
 */
package com.ralvadex.ws.client.model.license.reply;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(path = "/licenses/replies",
        method = "GET")
@Authentication(Authentication.Type.SESSION)
public class QueryLicenseReplyRequest extends RangeQueryRequest {

    /**
     * Both filters are optional, set up to be lower-cased and trimmed, and validated as email
     * addresses, failing with INVALID_SOLICITOR or INVALID_APPROVER.
     */
    public final StringProperty solicitor
        = (StringProperty) newStringProperty("solicitor")
                .lower().trim().optional()
                .with(Validators.email(ServiceError.INVALID_SOLICITOR));

    public final StringProperty approver
        = (StringProperty) newStringProperty("approver")
                .lower().trim().optional()
                .with(Validators.email(ServiceError.INVALID_APPROVER));

    public QueryLicenseReplyRequest(final Context context) {
        super(context);
    }
}
