/*
 * Empty reply to a status update; only the inherited Response fields apply.
 */
package com.ralvadex.ws.client.model.chat;

import com.ralvadex.ws.client.model.common.Response;

public class UpdateChatStatusResponse extends Response {
}
