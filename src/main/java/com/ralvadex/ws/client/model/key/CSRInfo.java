/*
 * Read-only record of one CSR submission: the account, email, CSR text, private data, certificate
 * id, creation time and status.
 */
package com.ralvadex.ws.client.model.key;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class CSRInfo extends Model {

	/**
	 * Bundle deserializer bound to CSRInfo through the class passed to the base constructor.
	 */
	public static class Deserializer extends JsonUtil.BundleDeserializer<CSRInfo> {

		public Deserializer() {
			super(CSRInfo.class);
		}
	}
	
	/**
	 * Keys in this model are camelCase (privData, certId, createdAt), unlike the snake_case keys
	 * used by the request and response types.
	 */
	public final StringProperty    account       = newStringProperty("account");
	public final StringProperty    email         = newStringProperty("email");
	public final StringProperty    csr     	 	 = newStringProperty("csr");
	public final StringProperty    privData      = newStringProperty("privData");
	public final StringProperty    certId        = newStringProperty("certId");
	public final TimestampProperty ts            = newTimestampProperty("createdAt");
	public final StringProperty    status        = newStringProperty("status");
	
	
}
