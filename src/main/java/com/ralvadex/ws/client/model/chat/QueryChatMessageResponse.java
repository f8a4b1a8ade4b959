/*
 * Reply to a message query. Its list entries are decoded as ChatMessageInfo through the
 * TypeReference handed to the parent.
 */
package com.ralvadex.ws.client.model.chat;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryChatMessageResponse extends QueryResponse<ChatMessageInfo> {

	public QueryChatMessageResponse() {
		super(new TypeReference<List<ChatMessageInfo>>() {
		});
	}
}
