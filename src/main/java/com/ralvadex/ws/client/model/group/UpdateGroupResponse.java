package com.ralvadex.ws.client.model.group;

import com.ralvadex.ws.client.model.common.Response;

/**
 * UpdateGroupResponse
 * 
 */
public class UpdateGroupResponse extends Response{

}
