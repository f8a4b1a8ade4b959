/*
 * Session-authenticated DELETE on /keys/certificates/cloak/{cert_id} that revokes one cloak
 * certificate. The path slot is named like the certId property.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "DELETE", path = "/keys/certificates/cloak/{cert_id}")
public class RevokeCloakCertRequest extends Request {
	
	/**
	 * Required, and must be a time-based UUID, or validation fails with INVALID_CERTIFICATE_ID.
	 */
	public final UuidProperty certId = (UuidProperty) newUuidProperty("cert_id").required().with(Validators.timeuuid(ServiceError.INVALID_CERTIFICATE_ID));
	
	
	public RevokeCloakCertRequest(Context context) {
		super(context);
	}
}
