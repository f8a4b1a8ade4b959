/*
 * Response subclass for the invite reply, with no fields of its own.
 */
package com.ralvadex.ws.client.model.reg;

import com.ralvadex.ws.client.model.common.Response;

public class InviteGuestResponse extends Response {
}
