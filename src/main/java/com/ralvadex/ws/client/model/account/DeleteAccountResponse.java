/*
 * Response for account deletion. It declares no properties beyond those of Response.
 */
package com.ralvadex.ws.client.model.account;

import com.ralvadex.ws.client.model.common.Response;

public class DeleteAccountResponse extends Response {

	public DeleteAccountResponse() {
		super();
	}
}
