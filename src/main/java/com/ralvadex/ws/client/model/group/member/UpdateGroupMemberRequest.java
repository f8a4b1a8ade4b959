/*
 * Sends a session-authenticated PUT to /groups/{group_id}/members with an optional name and
 * avatar. Neither field has a validator, so the only field with one is the inherited group_id.
 */
package com.ralvadex.ws.client.model.group.member;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.group.SingleGroupRequestBase;
import com.ralvadex.ws.client.model.property.StringProperty;

/**
 * UpdateGroupMemberRequest
 *
 */
@ServiceEndpoint( method = "PUT", path = "/groups/{group_id}/members")
@Authentication( Authentication.Type.SESSION )
public class UpdateGroupMemberRequest extends SingleGroupRequestBase {
	
	public final StringProperty
	name = (StringProperty) newStringProperty("name").trim().optional();
	
	public final StringProperty
	avatar = (StringProperty) newStringProperty("avatar").trim().optional();
	
	public UpdateGroupMemberRequest(Context context) {
		super( context );
	}
}
