/*
 * Reply to GetCACertRequest, echoing the certificate id and returning the certificate text, both
 * read as plain strings.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.StringProperty;

public class GetCACertResponse extends Response {
	public final StringProperty certId = newStringProperty("cert_id");
	public final StringProperty    cert        = newStringProperty("cert");
}
