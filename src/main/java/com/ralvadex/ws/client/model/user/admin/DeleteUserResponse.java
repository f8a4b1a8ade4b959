package com.ralvadex.ws.client.model.user.admin;

import com.ralvadex.ws.client.model.common.Response;

/**
 * Response to remove user.
 *
 */
public class DeleteUserResponse extends Response {

}
