/*
 * Asks for the status of one chat group with GET /chat/{group_id}/status, taking the path value
 * from the inherited group_id property.
 */
package com.ralvadex.ws.client.model.chat;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/chat/{group_id}/status")
public class GetChatStatusRequest extends ChatRequestBase {

	public GetChatStatusRequest(Context context) {
		super(context);
	}
}
