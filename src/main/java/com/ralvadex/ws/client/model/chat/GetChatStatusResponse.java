/*
 * Reply to a chat status query: a count read from new_messages and the user's status string read
 * from user_status.
 */
package com.ralvadex.ws.client.model.chat;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class GetChatStatusResponse extends Response {
	public final LongProperty newMsgCount = newLongProperty("new_messages");

	public final StringProperty userStatus = newStringProperty("user_status");
}
