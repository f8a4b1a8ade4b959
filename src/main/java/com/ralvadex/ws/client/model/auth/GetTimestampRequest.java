/*
 * Describes an unauthenticated GET to /timestamp that sends no fields.
 */
package com.ralvadex.ws.client.model.auth;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;

import java.io.Serializable;

@Authentication(Authentication.Type.NONE)
@ServiceEndpoint(method = "GET", path = "/timestamp")
public class GetTimestampRequest extends Request implements Serializable {

	public GetTimestampRequest(Context context) {
		super(context);
	}

	/**
	 * This override has an empty body, so the request passes validation with no checks, whatever
	 * the base class would enforce.
	 */
	@Override
	public void validate() throws ServiceException {
	}

}
