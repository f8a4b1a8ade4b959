/*
 * Sends a session-authenticated DELETE to /groups/{group_id}. All of its fields, including the
 * required group_id, come from SingleGroupRequestBase.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

/**
 * DeleteGroupRequest
 * 
 */
@ServiceEndpoint(method = "DELETE", path = "/groups/{group_id}")
@Authentication(Authentication.Type.SESSION)
public class DeleteGroupRequest extends SingleGroupRequestBase{
	
	public DeleteGroupRequest(Context context) {
		super(context);
	}	
}
