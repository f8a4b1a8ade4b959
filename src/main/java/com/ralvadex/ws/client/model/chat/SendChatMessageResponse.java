/*
 * Reply to a send request. sent holds an integer count and statuses holds a list of Long values,
 * decoded through a TypeReference so the element type survives erasure.
 */
package com.ralvadex.ws.client.model.chat;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class SendChatMessageResponse extends Response {
	public final IntegerProperty sent = newIntegerProperty("sent");
	public final Property<List<Long>> statuses = newProperty("statuses",
			new TypeReference<List<Long>>() {
			});
}
