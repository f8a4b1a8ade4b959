/*
 * Holds one chat message as the service sends it, with JSON keys mapped to fields by
 * @JsonProperty, and can also build the same object from an untyped map through fromMap. fromMap
 * reads each known key, turns the value's string form into a UUID, Long, Date or String through
 * TextUtil, and copies the delivered_to and read_by lists into sets. A key that is absent or null
 * leaves its field null. The rest of the class is plain getters and setters.
 */
package com.ralvadex.ws.client.model.chat;

import com.ralvadex.util.TextUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChatMessageInfo
{
	/**
	 * Builds a message from a raw map; a null map gives an empty message.
	 */
	static public ChatMessageInfo fromMap(Map data) {
		ChatMessageInfo msg = new ChatMessageInfo();
		if (data == null) return msg;
		// Each key is null-checked before toString is called, so a missing value leaves the field
		// null instead of throwing. Converting a present value is left to TextUtil.
		msg.setGroupId(data.get("group_id") == null ? null : TextUtil.asUuid(data.get("group_id").toString()));
		msg.setGroupType(data.get("group_type") == null ? null : TextUtil.asString(data.get("group_type").toString()));
		msg.setTimestamp(data.get("timestamp") == null ? null : TextUtil.asLong(data.get("timestamp").toString()));
		msg.setMessageId(data.get("msg_id") == null ? null : TextUtil.asUuid(data.get("msg_id").toString()));
		msg.setClientMsgId(data.get("client_msg_id") == null ? null : TextUtil.asString(data.get("client_msg_id").toString()));
		msg.setSender(data.get("sender") == null ? null : TextUtil.asString(data.get("sender").toString()));
		msg.setMessageType(data.get("msg_type") == null ? null : TextUtil.asString(data.get("msg_type").toString()));
		msg.setKeyId(data.get("key_id") == null ? null : TextUtil.asUuid(data.get("key_id").toString()));
		msg.setData(data.get("data") == null ? null : TextUtil.asString(data.get("data").toString()));
		msg.setExpiresAt(data.get("expires_at") == null ? null : TextUtil.asDate(data.get("expires_at").toString()));

		// The cast assumes delivered_to, when present, is a List, and any other type throws
		// ClassCastException. Copying into a HashSet drops duplicates, so [a, b, a] becomes a
		// two-element set. An absent list leaves the field null, not an empty set.
		List delivered = (List) data.get("delivered_to");
		if (delivered != null) {
			Set set = new HashSet<String>();
			set.addAll(delivered);
			msg.setDeliveredTo(set);
		}

		// read_by follows the same rule: when absent it stays null, and duplicate entries collapse
		// into one.
		List readby = (List) data.get("read_by");
		if (readby != null) {
			Set set = new HashSet<String>();
			set.addAll(readby);
			msg.setReadBy(set);
		}
		return msg;
	}

	@JsonProperty("timestamp")
	private Long timestamp;

	@JsonProperty("group_id")
	private UUID groupId;

	@JsonProperty("group_type")
	private String groupType;

	@JsonProperty("msg_id")
	private UUID messageId;

	@JsonProperty("client_msg_id")
	private String clientMsgId;

	private String sender;

	@JsonProperty("msg_type")
	private String messageType;

	@JsonProperty("key_id")
	private UUID keyId;

	private String data;

	@JsonProperty("expires_at")
	private Date expiresAt;

	/**
	 * fromMap fills this set by raw addAll, so the element type of the source list is not checked
	 * at that point.
	 */
	@JsonProperty("delivered_to")
	private Set<String> deliveredTo;

	@JsonProperty("read_by")
	private Set<String> readBy;

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public UUID getGroupId() {
		return groupId;
	}

	public void setGroupId(UUID groupId) {
		this.groupId = groupId;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public UUID getMessageId() {
		return messageId;
	}

	public void setMessageId(UUID messageId) {
		this.messageId = messageId;
	}

	public String getClientMsgId() {
		return clientMsgId;
	}

	public void setClientMsgId(String clientMsgId) {
		this.clientMsgId = clientMsgId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public UUID getKeyId() {
		return keyId;
	}

	public void setKeyId(UUID keyId) {
		this.keyId = keyId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Date getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public Set<String> getDeliveredTo() {
		return deliveredTo;
	}

	public void setDeliveredTo(Set<String> deliveredTo) {
		this.deliveredTo = deliveredTo;
	}

	public Set<String> getReadBy() {
		return readBy;
	}

	public void setReadBy(Set<String> readBy) {
		this.readBy = readBy;
	}
}
