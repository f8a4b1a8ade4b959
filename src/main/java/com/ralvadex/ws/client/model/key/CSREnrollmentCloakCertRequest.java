/*
 * Describes the session-authenticated POST to /keys/certificates/cloak/csr, which submits a
 * certificate signing request for a cloak certificate. Each public field is a named property whose
 * key is its wire name. The certificate type, CSR text and client type are marked required, while
 * priv_data and fcm_token may be left out.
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
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/keys/certificates/cloak/csr")
public class CSREnrollmentCloakCertRequest extends Request {
	
	/**
	 * cert_type must be present and must also pass the object validator for CloakCertType, which
	 * reports INVALID_CERTIFICATE_TYPE when the value does not fit.
	 */
	public final Property<CloakCertType>   certType   = newProperty("cert_type", CloakCertType.class).required().with(Validators.object(CloakCertType.class, ServiceError.INVALID_CERTIFICATE_TYPE));
	public final StringProperty          privData   = (StringProperty) newStringProperty("priv_data").optional();
	public final StringProperty          csr        = (StringProperty) newStringProperty("csr").required();
	public final StringProperty          clientType = (StringProperty) newStringProperty("client_type").required();
	public final StringProperty           fcmToken   = (StringProperty) newStringProperty("fcm_token").optional();
		
	public CSREnrollmentCloakCertRequest(Context context) {
		super(context);
	}
}
