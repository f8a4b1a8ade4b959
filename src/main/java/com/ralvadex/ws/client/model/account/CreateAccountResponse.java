/*
 * Carries the account_name returned after an account is created.
 */
package com.ralvadex.ws.client.model.account;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CreateAccountResponse extends Response {

	/**
	 * Reads the created name back under the account_name key, with no validation.
	 */
	public final StringProperty accountName = newStringProperty("account_name");

	public CreateAccountResponse() {
		super();
	}
}
