package com.ralvadex.ws.client.model.group.member;

import com.ralvadex.ws.client.model.common.Response;

/**
 * RemoveGroupMembersResponse
 * 
 */
public class RemoveGroupMembersResponse extends Response{

}
