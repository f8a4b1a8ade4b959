/*
 * Sends a session-authenticated PUT to /groups/{group_id} with new name, description, avatar and
 * parent group values, all as strings.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringProperty;

/**
 * UpdateGroupRequest
 *
 */
@ServiceEndpoint( method = "PUT", path = "/groups/{group_id}")
@Authentication( Authentication.Type.SESSION )
public class UpdateGroupRequest extends SingleGroupRequestBase {

	/**
	 * Unlike the fields of CreateGroupRequest, none of these four fields is marked required or
	 * optional, and none has a validator.
	 */
	public final StringProperty
	name = newStringProperty("group_name").trim();
	
	public final StringProperty
	description = newStringProperty("group_description").trim();
	
	public final StringProperty
	avatar = newStringProperty("avatar").trim();
	
	public final StringProperty
	parentId = newStringProperty("parent_group_id").trim();
	
	public UpdateGroupRequest(Context context) {
		super(context);
	}

}
