/*
 * Session-authenticated GET on /keys/certificates/cloak that looks up a cloak certificate,
 * optionally for a named user.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/keys/certificates/cloak")
public class QueryCloakCertRequest extends Request {
	
	/**
	 * for_user is lowercased and trimmed, may be omitted, and when present must be an email or
	 * fail with INVALID_EMAIL.
	 */
	public final StringProperty forUser  = (StringProperty) newStringProperty("for_user").lower().trim().optional().with(Validators.email(ServiceError.INVALID_EMAIL));

	public QueryCloakCertRequest(Context context) {
		super(context);
	}
}
