/*
 * Describes the session-authenticated GET of /accounts/{account_name}. It adds nothing to
 * SingleAccountRequestBase, which supplies the name and its checks.
 */
package com.ralvadex.ws.client.model.account;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

/**
 * Get account info.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(	
		method = "GET",
		path = "/accounts/{account_name}")
public class GetAccountInfoRequest extends SingleAccountRequestBase {

	public GetAccountInfoRequest(Context context) {
		super(context);
	}

}
