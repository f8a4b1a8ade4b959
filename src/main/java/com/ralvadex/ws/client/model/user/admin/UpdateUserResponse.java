package com.ralvadex.ws.client.model.user.admin;

import com.ralvadex.ws.client.model.common.Response;

/**
 * Response to update user information.
 *
 */
public class UpdateUserResponse extends Response {

}
