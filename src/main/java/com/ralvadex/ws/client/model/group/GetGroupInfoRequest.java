/*
 * Sends a session-authenticated GET to /groups/{group_id}, reusing the required, timeuuid-checked
 * group_id from SingleGroupRequestBase.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@ServiceEndpoint(method = "GET", path = "/groups/{group_id}")
@Authentication(Authentication.Type.SESSION)
public class GetGroupInfoRequest extends SingleGroupRequestBase{

	public GetGroupInfoRequest(Context context) {
		super(context);
	}

}
