/*
 * Maps one chat message to the chat_message table: each public field is a typed column property,
 * and the DbModel base class turns those properties into the create statement, content values and
 * cursor reads. Instances come either from the no-argument constructor or from a ChatMessageInfo.
 * withInfo copies that info's fields and, for user messages, unpacks the JSON data into the
 * content columns. init has to run before withInfo, so that the defaults it sets (send succeeded,
 * content decrypted) can be overridden afterwards. The three QueryKey fields form the ordered
 * search keys that getQuerySelection uses.
 */
package com.ralvadex.db.tables;

import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.FcmMessageType;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.chat.ChatMessageInfo;
import com.ralvadex.ws.client.model.chat.UserChatMessage;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

public class ChatMessage extends DbModel {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "chat_message";

	public static final String COL_GROUP_TYPE = "group_type";

	public static final String COL_GROUP_ID = "group_id";

	public static final String COL_TIMESTAMP = "timestamp";

	public static final String COL_PREV_MSG_ID = "prev_msg_id";

	public static final String COL_PREV_MSG_SENDER = "prev_msg_sender";

	public static final String COL_KEY_ID = "key_id";

	public static final String COL_MSG_ID = "msg_id";

	public static final String COL_SENDER = "sender";

	public static final String COL_MSG_TYPE = "msg_type";

	public static final String COL_DATA = "data";

	public static final String COL_EXPIRES_AT = "expires_at";

	public static final String COL_DELIVERED_TO = "delivered_to";

	public static final String COL_READ_BY = "read_by";

	public static final String COL_CLIENT_MSG_ID = "client_msg_id";

	public static final String COL_SEND_STATUS = "send_status";

	public static final String COL_CONTENT_TEXT = "content_text";

	public static final String COL_CONTENT_TYPE = "content_type";

	public static final String COL_CONTENT_FILE_ID = "content_file_id";

	public static final String COL_CONTENT_FILE_NAME = "content_file_name";

	public static final String COL_CONTENT_URI = "content_uri";

	public static final String COL_CONTENT_THUMBNAIL = "content_thumbnail";

	public static final String COL_CONTENT_DATA = "content_data";

	public static final String COL_CONTENT_DECRYPTED = "content_decrypted";

	/**
	 * Values stored in sendStatus. init starts every message at SEND_SUCCESSFUL (0), so a message
	 * is pending (1) or failed (-1) only when code sets that explicitly.
	 */
	public static final int SEND_PENDING = 1;

	public static final int SEND_SUCCESSFUL = 0;

	public static final int SEND_FAILED = -1;

	public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    /**
     * The QueryKey indexes set the argument order for getQuerySelection: group type first, then
     * group id, then client message id. required() makes the column "not null" in the create
     * statement.
     */
    @QueryKey(0)
    public final Property<GroupType> groupType = newProperty(COL_GROUP_TYPE, GroupType.class).required();

    @QueryKey(1)
    public final UuidProperty groupId = (UuidProperty) newUuidProperty(COL_GROUP_ID).required();

    @QueryKey(2)
	public final UuidProperty clientMsgId = newUuidProperty(COL_CLIENT_MSG_ID);

	public final TimestampProperty timestamp = newTimestampProperty(COL_TIMESTAMP);

	public final UuidProperty msgId = newUuidProperty(COL_MSG_ID);

	public final StringProperty sender = newStringProperty(COL_SENDER);

	public final Property<FcmMessageType> msgType = newProperty(COL_MSG_TYPE, FcmMessageType.class);

	public final UuidProperty keyId = newUuidProperty(COL_KEY_ID);

	/**
	 * Raw payload from the server. It is secure, so DbModel stores it encrypted as base64 text and
	 * decrypts it again on every read.
	 */
	public final StringProperty data = (StringProperty) newStringProperty(COL_DATA).secure(true);

	public final TimestampProperty expiresAt = newTimestampProperty(COL_EXPIRES_AT);

	public final StringSetProperty deliveredTo = newStringSetProperty(COL_DELIVERED_TO);

	public final StringSetProperty readBy = newStringSetProperty(COL_READ_BY);

	public final UuidProperty prevMsgId = newUuidProperty(COL_PREV_MSG_ID);

	public final StringProperty prevMsgSender = newStringProperty(COL_PREV_MSG_SENDER);

	public final IntegerProperty sendStatus = newIntegerProperty(COL_SEND_STATUS);

    public final Property<ContentType> contentType = newProperty(COL_CONTENT_TYPE, ContentType.class);

    public final StringProperty contentText = (StringProperty) newStringProperty(COL_CONTENT_TEXT).secure(true);

    public final StringProperty contentUri = (StringProperty) newStringProperty(COL_CONTENT_URI).secure(true);

    public final Base64Property contentData = (Base64Property) newBase64Property(COL_CONTENT_DATA).secure(true);

    public final Base64Property contentThumbnail = (Base64Property) newBase64Property(COL_CONTENT_THUMBNAIL).secure(true);

    public final UuidProperty contentFileId = newUuidProperty(COL_CONTENT_FILE_ID);

    public final StringProperty contentFileName = newStringProperty(COL_CONTENT_FILE_NAME);

    /**
     * False marks content whose text or thumbnail still has to be decrypted with keyId. init sets
     * it to true.
     */
    public final BooleanProperty contentDecrypted = newBooleanProperty(COL_CONTENT_DECRYPTED);

	public ChatMessage() { init(); }

	/**
	 * init runs first, so withInfo's check can clear contentDecrypted after the default is in
	 * place.
	 */
	public ChatMessage(ChatMessageInfo info) {
        init();
        withInfo(info);
    }

	@Override
	protected void init() {
		super.init();
		sendStatus.set(SEND_SUCCESSFUL);
        contentDecrypted.set(true);
	}

	public ChatMessage withInfo(ChatMessageInfo info) {
		if (info == null) { return this; }
		// GroupType.valueOf throws for null and for a name with no matching constant. In that case
		// the copy stops here, and the fields set before this line keep their old values.
		groupType.set(GroupType.valueOf(info.getGroupType()));
		groupId.set(info.getGroupId());
		msgId.set(info.getMessageId());
		msgType.setObject(info.getMessageType());
		clientMsgId.set(info.getClientMsgId());
		data.set(info.getData());
		expiresAt.set(info.getExpiresAt());
		deliveredTo.set(info.getDeliveredTo());
		readBy.set(info.getReadBy());
		sender.set(info.getSender());
		keyId.set(info.getKeyId());
		timestamp.set(info.getTimestamp());
		// Only USER messages have their data parsed as a UserChatMessage.Content JSON object. For
		// other types the content columns are left as they were, and only the raw data is kept.
		if (FcmMessageType.USER == msgType.get()) {
            UserChatMessage.Content content = JsonUtil.fromJson(UserChatMessage.Content.class, info.getData());
		    if (content != null) {
                Log.d(LogUtil.getTag(), "Has content of type: " + content.type);
		        contentType.set(content.type);
		        contentText.set(content.text);
		        contentFileId.set(content.fileId);
		        contentFileName.set(content.fileName);
		        contentThumbnail.set(content.thumbnail);
                // Content counts as encrypted when the message has a key id and a non-empty text
                // or thumbnail. A keyed message with only a file id stays marked decrypted.
                // Example: keyId set and text "abc" gives false; keyId null keeps the earlier
                // value, which is true after init.
                if (info.getKeyId() != null && (!TextUtil.isEmpty(content.text) || !TextUtil.isEmpty(content.thumbnail))) {
                    Log.d(LogUtil.getTag(), "key was used with text/thumbnail content. need decryption.");
                    contentDecrypted.set(false);
                }
                else {
                    Log.d(LogUtil.getTag(), "No key or no text. No need content decryption.");
                }
            }
		    else {
                Log.w(LogUtil.getTag(), "User message without content?");
            }
		}
		else {
			Log.d(LogUtil.getTag(), "Unable to handle message type: " + info.getMessageType());
		}
		return this;
	}

    @Override
    public String getDefaultSortOrder() {
        // Newest messages first, giving the clause "timestamp desc".
        return timestamp.name() + " desc";
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
