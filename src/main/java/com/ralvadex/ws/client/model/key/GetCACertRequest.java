/*
 * Session-authenticated GET on /keys/certificates/cloak/csr that names one certificate by its id.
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
@ServiceEndpoint(method = "GET", path = "/keys/certificates/cloak/csr")
public class GetCACertRequest extends Request {
	
	/**
	 * cert_id is required and must pass the time-based UUID validator, failing with
	 * INVALID_CERTIFICATE_ID otherwise.
	 */
	public final UuidProperty certId = (UuidProperty) newUuidProperty("cert_id").required().with(Validators.timeuuid(ServiceError.INVALID_CERTIFICATE_ID));
	
	
	public GetCACertRequest(Context context) {
		super(context);
	}
}
