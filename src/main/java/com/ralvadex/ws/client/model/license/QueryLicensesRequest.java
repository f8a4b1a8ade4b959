/*
 * Builds the session-authenticated GET /licenses query, filtered by a required resource type and
 * id and by optional creator and recipient; each property carries a validator with its own
 * ServiceError code.
 */
package com.ralvadex.ws.client.model.license;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(path = "/licenses", method = "GET")
@Authentication(Authentication.Type.SESSION)
public class QueryLicensesRequest extends QueryRequest {

    /**
     * Both resource fields must be set and pass a string check, failing with INVALID_RESOURCE_TYPE
     * or INVALID_RESOURCE_ID.
     */
    public final StringProperty resourceType
        = (StringProperty) newStringProperty("resource_type").required()
                .with(Validators.string(ServiceError.INVALID_RESOURCE_TYPE));

    public final StringProperty resourceId =
        (StringProperty) newStringProperty("resource_id").required()
                .with(Validators.string(ServiceError.INVALID_RESOURCE_ID));

    /**
     * Creator and recipient are set up to be trimmed and lower-cased and are validated as email
     * addresses; either may stay unset.
     */
    public final StringProperty creator =
        (StringProperty) newStringProperty("creator").trim().lower().optional()
                .with(Validators.email(ServiceError.INVALID_CREATOR));

    public final StringProperty recipient =
        (StringProperty) newStringProperty("recipient").trim().lower().optional()
                .with(Validators.email(ServiceError.INVALID_RECIPIENT));

    public QueryLicensesRequest(final Context context) {
        super(context);
    }
}
