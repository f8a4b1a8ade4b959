package com.ralvadex.ws.client.model.user.endpoint;

import com.ralvadex.ws.client.model.common.Response;

/**
 * Response to remove user endpoint.
 *
 */
public class DeleteUserEndpointResponse extends Response {

}
