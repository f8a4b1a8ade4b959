/*
 * Sends a session-authenticated POST to /groups/{group_id}/members that adds members to the group
 * named by the inherited group_id.
 */
package com.ralvadex.ws.client.model.group.member;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.group.SingleGroupRequestBase;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * AddGroupMembersRequest
 * 
 */

@ServiceEndpoint( method = "POST", path = "/groups/{group_id}/members")
@Authentication( Authentication.Type.SESSION )
public class AddGroupMembersRequest extends SingleGroupRequestBase{

	/**
	 * Required map from string keys to string values. Its validator checks the value against
	 * Map<String, String> through a TypeReference and reports INVALID_GROUP_MEMBERS.
	 */
	public final StringMapProperty 
	members = (StringMapProperty) newStringMapProperty("members").required().with(Validators.object(new TypeReference<Map<String, String>>() {}, ServiceError.INVALID_GROUP_MEMBERS));		
	
	public AddGroupMembersRequest(Context context) {
		super(context);
	}

}
