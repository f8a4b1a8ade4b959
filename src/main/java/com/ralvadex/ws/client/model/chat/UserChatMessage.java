package com.ralvadex.ws.client.model.chat;

import com.ralvadex.enumeration.ContentType;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A chat message as the client sends it in the "messages" list of SendChatMessageRequest:
 * msg_id (the client message id), key_id (the group key used) and data, the JSON text of a
 * {@link Content}. data is text, so this is a plain bean and not a Model, whose getData() returns
 * the field map. Null fields are left out of the JSON.
 */
public class UserChatMessage
{
	@JsonProperty("msg_id")
	private String messageId;

	@JsonProperty("key_id")
	private String keyId;

	private String data;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * What a user message carries, written to and read from the message's data with JsonUtil. The
	 * server stores data as it is, so only the clients read these keys. text and thumbnail are
	 * Base64 ciphertext under the message key; an attachment is named by file_id and file_name.
	 */
	public static class Content
	{
		@JsonProperty("type")
		public ContentType type;

		@JsonProperty("text")
		public String text;

		@JsonProperty("file_id")
		public String fileId;

		@JsonProperty("file_name")
		public String fileName;

		@JsonProperty("thumbnail")
		public String thumbnail;
	}
}
