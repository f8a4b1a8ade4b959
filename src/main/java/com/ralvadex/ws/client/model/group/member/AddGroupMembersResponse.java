package com.ralvadex.ws.client.model.group.member;

import com.ralvadex.ws.client.model.common.Response;

/**
 * AddGroupMembersResponse
 * 
 */
public class AddGroupMembersResponse extends Response{
	
}
