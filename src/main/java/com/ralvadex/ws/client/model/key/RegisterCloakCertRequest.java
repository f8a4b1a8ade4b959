/*
 * Session-authenticated POST to /keys/certificates/cloak that registers a cloak certificate from
 * its data. Type, data and client type are required; the expiry is optional.
 */
package com.ralvadex.ws.client.model.key;

import android.content.Context;

import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/keys/certificates/cloak")
public class RegisterCloakCertRequest extends Request {
	
	/**
	 * Uses the same CloakCertType object validator as the CSR enrollment request, failing with
	 * INVALID_CERTIFICATE_TYPE.
	 */
	public final Property<CloakCertType>   certType   = newProperty("cert_type", CloakCertType.class).required().with(Validators.object(CloakCertType.class, ServiceError.INVALID_CERTIFICATE_TYPE));
	public final StringProperty          certData   = (StringProperty) newStringProperty("cert_data").required();
	/**
	 * expires_at may be left out of the request.
	 */
	public final TimestampProperty       expiresAt  = (TimestampProperty) newTimestampProperty("expires_at").optional();
	public final StringProperty          clientType = (StringProperty) newStringProperty("client_type").required();
		
	public RegisterCloakCertRequest(Context context) {
		super(context);
	}
}
