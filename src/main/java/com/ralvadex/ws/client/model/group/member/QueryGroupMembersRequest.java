/*
 * Describes a paged, session-authenticated GET of a group's members at /groups/{group_id}/members.
 */
package com.ralvadex.ws.client.model.group.member;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * QueryGroupMembersRequest
 * 
 */

@ServiceEndpoint(method="GET", path= "/groups/{group_id}/members")
@Authentication( Authentication.Type.SESSION )
public class QueryGroupMembersRequest extends QueryRequest{
	
	/**
	 * Declared here because the class extends QueryRequest rather than SingleGroupRequestBase. The
	 * key, the required flag and the timeuuid check match that base.
	 */
	public final UuidProperty 
	groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));
	
	public QueryGroupMembersRequest(Context context) {
		super(context);
	}	
	
}
