/*
 * Describes a session-authenticated DELETE of one solicitation. Its id field has the same name as
 * the {solicitation_id} placeholder in the endpoint path.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "DELETE", path = "/licenses/solicitations/{solicitation_id}")
public class DeleteLicenseSolicitationRequest extends Request {

    /**
     * Marked required, so isRequired() reports true. The timeuuid check runs only once the field
     * exists, so an absent id is caught by the required flag and not by the validator.
     */
    public final UuidProperty solicitationId = newUuidProperty("solicitation_id").required()
            .with(Validators.timeuuid(ServiceError.INVALID_SOLICITATION_ID));

    public DeleteLicenseSolicitationRequest(Context context) {
        super(context);
    }
}
