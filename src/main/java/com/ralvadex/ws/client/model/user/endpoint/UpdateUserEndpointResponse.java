package com.ralvadex.ws.client.model.user.endpoint;

import com.ralvadex.ws.client.model.common.Response;

/**
 * Response to update user endpoint information.
 *
 */
public class UpdateUserEndpointResponse extends Response {

}
