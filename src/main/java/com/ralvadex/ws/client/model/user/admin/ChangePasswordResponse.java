package com.ralvadex.ws.client.model.user.admin;

import com.ralvadex.ws.client.model.common.Response;

/**
 * Response to change user password.
 *
 */
public class ChangePasswordResponse extends Response {

}
