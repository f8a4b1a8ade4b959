package com.ralvadex.ws.client.model.group.member;

import com.ralvadex.ws.client.model.common.Response;

/**
 * UpdateGroupMemberResponse
 * 
 */
public class UpdateGroupMemberResponse extends Response{

}
