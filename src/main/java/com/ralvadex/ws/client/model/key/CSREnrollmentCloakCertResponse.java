/*
 * Reply to the CSR enrollment request, carrying the id the service assigns under cert_id.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.UuidProperty;

public class CSREnrollmentCloakCertResponse extends Response {
	
	public final UuidProperty certId = newUuidProperty("cert_id");	
}
