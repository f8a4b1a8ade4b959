/*
 * Carries the reply to group creation: the group_id key, read as a UUID property.
 */
package com.ralvadex.ws.client.model.group;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * CreateGroupResponse
 * 
 */
public class CreateGroupResponse extends Response{
	
	public final UuidProperty 
	groupId = newUuidProperty("group_id");
	
}
