/*
 * Session-authenticated DELETE request that revokes one license, addressed through the
 * {license_id} placeholder in its path.
 */
package com.ralvadex.ws.client.model.license;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(path = "/licenses/{license_id}",
        method = "DELETE")
@Authentication(Authentication.Type.SESSION)
public class RevokeLicenseRequest extends Request {

    /**
     * Shares its name with the path placeholder; it must be set and pass the time-based UUID
     * check, else validation reports INVALID_LICENSE_ID.
     */
    public final UuidProperty licenseId
        = (UuidProperty) newUuidProperty("license_id")
                .required()
                .with(Validators.timeuuid(ServiceError.INVALID_LICENSE_ID));

    public RevokeLicenseRequest(Context context) {
        super(context);
    }

}
