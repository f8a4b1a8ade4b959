package com.ralvadex.ws.client.model.group;

import com.ralvadex.ws.client.model.common.Response;

/**
 * DeleteGroupResponse
 * 
 */
public class DeleteGroupResponse extends Response{

}
