/*
 * Describes an unauthenticated GET to /auth, declared through runtime-retained annotations. It has
 * no fields of its own and relies on the base Request for context and validation.
 */
package com.ralvadex.ws.client.model.auth;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;

import java.io.Serializable;

@Authentication(Authentication.Type.NONE)
@ServiceEndpoint(method = "GET", path = "/auth")
public class GetAuthParameterRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	public GetAuthParameterRequest(Context context) {
		super(context);
	}

}
