/*
 * Posts one or more messages to a chat group with POST /chat/{group_id}. The required messages
 * property holds a list of UserChatMessage, and an anonymous TypeReference subclass keeps that
 * generic element type.
 */
package com.ralvadex.ws.client.model.chat;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/chat/{group_id}")
public class SendChatMessageRequest extends ChatRequestBase {
	public final Property<List<UserChatMessage>> messages = newProperty("messages",
			new TypeReference<List<UserChatMessage>>() {
			}).required();

	public SendChatMessageRequest(Context context) {
		super(context);
	}
}
