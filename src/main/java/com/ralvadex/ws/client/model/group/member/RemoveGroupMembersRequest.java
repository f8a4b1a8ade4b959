/*
 * Sends a session-authenticated DELETE to /groups/{group_id}/members, listing the members to
 * remove from the group named by the inherited group_id.
 */
package com.ralvadex.ws.client.model.group.member;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.group.SingleGroupRequestBase;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * RemoveGroupMembersRequest
 * 
 */

@ServiceEndpoint( method = "DELETE", path = "/groups/{group_id}/members")
@Authentication( Authentication.Type.SESSION )
public class RemoveGroupMembersRequest extends SingleGroupRequestBase{
	
	/**
	 * Required list of strings, checked against List<String> through a TypeReference. A value of
	 * another shape is reported as INVALID_GROUP_MEMBERS.
	 */
	public final StringListProperty 
	members = (StringListProperty) newStringListProperty("members").required().with(Validators.object(new TypeReference<List<String>>() {}, ServiceError.INVALID_GROUP_MEMBERS));
	
	public RemoveGroupMembersRequest(Context context) {
		super(context);
	}		
	
}
