/*
 * Reply to QueryCloakCertRequest, holding a single CloakCertInfo under cert rather than a list.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class QueryCloakCertResponse extends Response {
	
	public final Property<CloakCertInfo> cert = newProperty("cert", CloakCertInfo.class);	
}
