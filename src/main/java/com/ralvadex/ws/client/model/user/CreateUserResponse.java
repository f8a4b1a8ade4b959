/*
 * Response subclass for the create-user reply, with no fields of its own.
 */
package com.ralvadex.ws.client.model.user;

import com.ralvadex.ws.client.model.common.Response;

public class CreateUserResponse extends Response {
}
