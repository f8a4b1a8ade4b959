/*
 * Describes the session-authenticated DELETE of /accounts/{account_name}. The account name and its
 * checks are inherited from SingleAccountRequestBase.
 */
package com.ralvadex.ws.client.model.account;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.BooleanProperty;

/**
 * Delete account.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(	
		method = "DELETE",
		path = "/accounts/{account_name}")
public class DeleteAccountRequest extends SingleAccountRequestBase {

	/**
	 * This flag is optional and has no validator. Unlike the name, it is not required.
	 */
	public final BooleanProperty deleteUsers = newBooleanProperty("delete_users");

	public DeleteAccountRequest(Context context) {
		super(context);
	}
}
