/*
 * Carries the account details returned by the account-info request.
 */
package com.ralvadex.ws.client.model.account;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class GetAccountInfoResponse extends Response {

	/**
	 * The account key is mapped to an AccountInfo object and is not validated here.
	 */
	public final Property<AccountInfo> account = newProperty("account", AccountInfo.class);
	
	public GetAccountInfoResponse() {
		super();
	}
}
