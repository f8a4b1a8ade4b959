/*
 * Holds the reply to a single-group lookup, whose group key is read as a GroupInfo.
 */
package com.ralvadex.ws.client.model.group;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

/**
 * GetGroupInfoResponse
 * 
 */
public class GetGroupInfoResponse extends Response{

	public final Property<GroupInfo>
	group = newProperty("group", GroupInfo.class);
	
}
