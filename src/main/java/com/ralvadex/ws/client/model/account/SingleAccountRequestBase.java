/*
 * Shared base for requests that act on one named account. It supplies a required, trimmed account
 * name, which the delete, get and update requests inherit.
 */
package com.ralvadex.ws.client.model.account;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
public class SingleAccountRequestBase extends Request {

	/**
	 * The account_name key matches the {account_name} placeholder in the endpoint paths of the
	 * subclasses. Unlike CreateAccountRequest, which uses Validators.string, this property is
	 * checked with Validators.account.
	 */
	public final StringProperty account = (StringProperty) newStringProperty("account_name")
			.trim().required()
			.with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));

	public SingleAccountRequestBase(Context context) {
		super(context);
	}
	
}
