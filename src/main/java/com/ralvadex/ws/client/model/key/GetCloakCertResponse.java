/*
 * Reply to GetCloakCertRequest, with the certificate decoded as a nested CloakCertInfo under cert.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class GetCloakCertResponse extends Response {
	
	public final Property<CloakCertInfo> cert = newProperty("cert", CloakCertInfo.class);	
}
