/*
 * Sends chat messages for a group. doWork either reloads a failed message for resend or builds a
 * new one from the input, then marks it pending, saves it and hands it to sendMessages.
 * sendMessages converts each stored message with prepareMessage, which gets the group key, derives
 * a per-message key from it and the client message id, and either encrypts the text inline or
 * uploads the content as a file. Any conversion failure marks those messages failed and stops the
 * batch; otherwise one request goes out and every message is marked from its response. sendMsg
 * posts already prepared messages and leaves stored status alone.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.crypto.CipherFactory;
import com.ralvadex.crypto.Hash;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.FcmMessageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.service.model.SendChatInput;
import com.ralvadex.service.model.SendChatOutput;
import com.ralvadex.ui.helper.FileHelper;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.chat.SendChatMessageRequest;
import com.ralvadex.ws.client.model.chat.SendChatMessageResponse;
import com.ralvadex.ws.client.model.chat.UserChatMessage;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Sends a single chat message. Non-text content, or text longer than {@link #MAX_CHAT_SIZE},
 * is uploaded as a file attachment first.
 */
public class SendChatProcessor extends ServiceProcessor {

    /**
     * Text longer than this many characters, as counted by contentText.length(), is sent as an
     * uploaded file instead of inline: 1025 characters take the attachment path, 1024 stay inline.
     */
    public static final int MAX_CHAT_SIZE = 1024;
    private static final Random random = new Random();

    public SendChatProcessor(BaseService context) {
        super(context, SendChatInput.class, SendChatOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model in, Model out) throws Exception {
        Log.d(LogUtil.getTag(), "In SendChatProcessor doWork");
        SendChatInput input = (SendChatInput) in;
        SendChatOutput output = (SendChatOutput) out;

        UserCredential cred = UserCredential.load(getContext());
        if (!cred.hasSession()) {
            Log.w(LogUtil.getTag(), "No session.");
            return LocalError.CLIENT_NO_SESSION;
        }

        ChatMessage chatMsg;
        // A resend id takes priority over contentType. Only a message in SEND_FAILED state is sent
        // again; a pending or already sent one is left untouched and OK is returned.
        if (input.resendMessageId.exists()) {
            Log.d(LogUtil.getTag(), "In SendChatProcessor doWork resendMessageId " + input.resendMessageId.get());
            chatMsg = ChatMessages.find(getContext(),
                    input.groupType.get(), input.groupId.get(), input.resendMessageId.get());
            if (chatMsg == null) {
                Log.w(LogUtil.getTag(), "Resend message not found.");
                return LocalError.CLIENT_EXCEPTION;
            }
            if (!chatMsg.sendStatus.equals(ChatMessage.SEND_FAILED)) {
                Log.i(LogUtil.getTag(), "Message has already been sent or is being sent.");
                return ServiceError.OK;
            }
        } else if (input.contentType.exists()) {
            Log.d(LogUtil.getTag(), "In SendChatProcessor doWork bf new ChatMessage");
            // Build new chat message
            chatMsg = new ChatMessage();
            chatMsg.groupType.set(input.groupType);
            chatMsg.groupId.set(input.groupId);
            chatMsg.timestamp.set(System.currentTimeMillis());
            chatMsg.sender.set(cred.user);
            // A fresh lowercase UUID becomes the message id sent to the server, and its hash feeds
            // the per-message key built in prepareMessage.
            chatMsg.clientMsgId.set(UUID.randomUUID().toString().toLowerCase());
            chatMsg.msgType.set(FcmMessageType.USER);
            chatMsg.contentType.set(input.contentType);
            chatMsg.contentText.set(input.text);
            chatMsg.contentData.set(input.data);
            // An explicit uri in the input wins; otherwise the intent's data string is used, which
            // may be null for text messages.
            chatMsg.contentUri.set(input.uri.exists() ? input.uri.get() : intent.getDataString());
            ContentType contentType = chatMsg.contentType.get();
            Uri contentUri = TextUtil.asUri(chatMsg.contentUri.get());
            Log.d(LogUtil.getTag(), "In SendChatProcessor doWork bf generateThumbnail");
            // The thumbnail is computed once and stored with the message, so prepareMessage and
            // later resends reuse it instead of reopening the content; it stays null for non-image
            // content or on failure.
            byte[] thumbnail = generateThumbnail(getContext(), contentType, contentUri, chatMsg.contentData.asBytes());
            chatMsg.contentThumbnail.set(thumbnail);
            Log.d(LogUtil.getTag(), "In SendChatProcessor doWork af generateThumbnail");

            // Links the new message to the most recent sent message in the same group through that
            // message's sender and id, when such a message exists.
            ChatMessage lastMsg = ChatMessages.findLastSent(
                    getContext(), input.groupType.get(), input.groupId.get());
            if (lastMsg != null) {
                Log.d(LogUtil.getTag(), "In SendChatProcessor set prevMsgSender last.sender " + lastMsg.sender);
                chatMsg.prevMsgSender.set(lastMsg.sender);
                chatMsg.prevMsgId.set(lastMsg.msgId);
            }
        } else {
            Log.w(LogUtil.getTag(), "Message content not specified.");
            return LocalError.CLIENT_EXCEPTION;
        }
        Log.d(LogUtil.getTag(), "In SendChatProcessor doWork bf save ChatMessage");

        // Mark the message as being sent and persist it before sending
        chatMsg.sendStatus.set(ChatMessage.SEND_PENDING);
        // The status must be SEND_PENDING and persisted before the network call. A later resend
        // request for the same message then stops at the SEND_FAILED check above instead of
        // sending it twice. If the save fails, nothing is sent.
        if (!ChatMessages.save(getContext(), chatMsg)) {
            Log.w(LogUtil.getTag(), "Unable to save chat message for sending.");
            return LocalError.CLIENT_IO_EXCEPTION;
        }
        sendStatusUpdate(ServiceError.OK, 2, 1, "message saved for sending");

        Log.d(LogUtil.getTag(), "In SendChatProcessor doWork bf sendMessages");
        // The message is passed as a one-element batch. sendMessages has already stored
        // SEND_SUCCESSFUL or SEND_FAILED on it by the time the error is checked here.
        ServiceError err = sendMessages(getContext(), Collections.singletonList(chatMsg));
        if (err != ServiceError.OK) {
            return LocalError.CLIENT_SEND_CHAT_ERROR;
        }
        Log.d(LogUtil.getTag(), "In SendChatProcessor doWork done");
        return ServiceError.OK;
    }

    /**
     * Only IMAGE content yields a thumbnail: the content is opened through
     * UploadFileProcessor.getInput and scaled to at most 150 by 150. Any exception is logged and
     * null returned, and the opened stream is closed on every path.
     */
    public static byte[] generateThumbnail(Context context, ContentType type, Uri uri, byte[] data) {
      if (type != ContentType.IMAGE) {
          Log.d(LogUtil.getTag(), "Skip thumbnail generation on type: " + type);
          return null;
      }

      InputInfo info = null;
      byte[] thumbnail = null;
      try {
          info = UploadFileProcessor.getInput(context, type, null, null, uri, data);
          thumbnail = ImageUtil.getThumbnail(info.stream, info.mime, 150, 150);
      } catch (Exception e) {
          Log.w(LogUtil.getTag(), "Unable to generate thumbnail.", e);
      } finally {
          ResourceUtil.tryClose(info != null ? info.stream : null);
      }
      return thumbnail;
    }

    /**
     * Convert from chat message db object to service object to send to cloud server.
     *
     * @param context the app context.
     * @return UserChatMessage to send to cloud server.
     */
    public static UserChatMessage prepareMessage(Context context, ChatMessage chatMsg) {
        // Throws ServiceException with CLIENT_KEY_NOT_FOUND when no valid group key exists. All
        // failures leave this method as ServiceException, which sendMessages catches for each
        // message.
        Log.d(LogUtil.getTag(), "In SendChatProcessor prepareMessage msg.keyId " + chatMsg.keyId.get());
        ResourceKey key = ResourceKeyProcessor.getKey(
                context, ResourceType.GROUP, chatMsg.groupId.get(), chatMsg.keyId.get());
        if (key == null || !key.isValid()) {
            Log.w(LogUtil.getTag(), "Unable to get chat key.");
            throw new ServiceException(LocalError.CLIENT_KEY_NOT_FOUND);
        }
        // When the lookup returned a different key than the one recorded, the message is rewritten
        // with the returned key id, so the stored message and the keyId sent below agree.
        if (!key.keyId.equals(chatMsg.keyId)) {
            chatMsg.keyId.set(key.keyId);
            ChatMessages.save(context, chatMsg);
        }
        Log.d(LogUtil.getTag(), "In SendChatProcessor prepareMessage msg.clientMsgId " + chatMsg.clientMsgId);
        // Per-message key: the SHA-256 of the UTF-8 client message id, XORed with the group key
        // bytes, so each message gets its own key derived from the shared group key and its id.
        byte[] clientMsgIdHash = Hash.sha256().putBytes(chatMsg.clientMsgId.asUtf8()).hash().asBytes();
        byte[] msgKey = TextUtil.xor(key.data.asBytes(), clientMsgIdHash);

        ContentType type = chatMsg.contentType.get();
        UserChatMessage.Content content = new UserChatMessage.Content();
        content.type = type;
        Uri uri = TextUtil.asUri(chatMsg.contentUri.get());
        // Use thumbnail stored with the message.
        byte[] thumbnail = chatMsg.contentThumbnail.asBytes();
        // A thumbnail that fails to encrypt is only logged; the message still goes out, just
        // without content.thumbnail.
        if (thumbnail != null) {
            Log.d(LogUtil.getTag(), "Thumbnail generated. Size: " + thumbnail.length);
                try {
                    content.thumbnail = CipherFactory.get(key.keyType.get())
                        .encrypt(thumbnail).withKey(msgKey).asBase64();
                    ChatMessages.save(context, chatMsg);
                } catch (Exception e) {
                    Log.w(LogUtil.getTag(), "Unable to encrypt thumbnail.", e);
                }
        }

        // Decides whether to send the message as text or file attachment.
        boolean en = type != ContentType.TEXT || chatMsg.contentText.length() > MAX_CHAT_SIZE;
        // All non-text content, and text longer than MAX_CHAT_SIZE, take the attachment path. For
        // example, a 2000-character TEXT message is uploaded as a file rather than encrypted into
        // content.text.
        if (en) {
            Log.d(LogUtil.getTag(), "Message should be sent with attachment.");
            // An earlier attempt that uploaded the file but failed later left contentFileId and
            // contentFileName stored, so a resend reuses them instead of uploading again.
            if (!TextUtil.isEmpty(chatMsg.contentFileId.get()) &&
                    !TextUtil.isEmpty(chatMsg.contentFileName.get())) {
                Log.d(LogUtil.getTag(), "Content file id/name already set. Use them without uploading.");
                content.fileId = chatMsg.contentFileId.get();
                content.fileName = chatMsg.contentFileName.get();
            } else {
                InputInfo info = null;
                try {
                    // Extracts file name, mime type and data stream from message content
                    info = UploadFileProcessor.getInput(
                            context,
                            chatMsg.contentType.get(),
                            null,
                            chatMsg.contentText.get(),
                            uri,
                            chatMsg.contentData.asBytes());

                    // Uploads file to cloud server.
                    Log.d(LogUtil.getTag(), "Uploading file: " + info.name);
                    // The file is uploaded with the group key. After that the temporary file is
                    // removed, and the returned id and the file name are saved on the message
                    // before the chat request itself is sent.
                    String fileId = UploadFileProcessor.upload(context, info, key);
                    Log.d(LogUtil.getTag(), "Has file ID: " + fileId);
                    FileHelper.removeTempFile(context, uri);

                    content.fileId = fileId;
                    content.fileName = info.name;
                    chatMsg.contentFileId.set(fileId);
                    chatMsg.contentFileName.set(info.name);
                    ChatMessages.save(context, chatMsg);
                } catch (ServiceException e) {
                    Log.w(LogUtil.getTag(), "Failed to process.", e);
                    // ServiceExceptions pass through unchanged, and any other failure is wrapped
                    // as CLIENT_EXCEPTION. This matters because sendMessages only catches
                    // ServiceException to mark a message failed.
                    throw e;
                } catch (Exception e) {
                    Log.w(LogUtil.getTag(), "Failed to process.", e);
                    throw new ServiceException(LocalError.CLIENT_EXCEPTION, e);
                } finally {
                    ResourceUtil.tryClose(info != null ? info.stream : null);
                }
            }
        } else {
            // Inline text must be non-empty. An encryption failure is reported as
            // CLIENT_ENCRYPTION_ERROR without the cause attached.
            if (chatMsg.contentText.isEmpty()) {
                Log.w(LogUtil.getTag(), "Text chat without text content.");
                throw new ServiceException(LocalError.CLIENT_EXCEPTION);
            }
            String text = chatMsg.contentText.get();
            try {
                content.text = CipherFactory.get(key.keyType.get())
                        .encrypt(text.getBytes(Charset.forName("UTF-8"))).withKey(msgKey).asBase64();
            } catch (Exception e) {
                Log.w(LogUtil.getTag(), "Failed to encrypt.", e);
                throw new ServiceException(LocalError.CLIENT_ENCRYPTION_ERROR);
            }
        }

        // The content JSON becomes the message data: the type, an optional encrypted thumbnail,
        // and either encrypted text or a file id and name. It is tagged with the key id used and
        // the client message id.
        UserChatMessage obj = new UserChatMessage();
        obj.setData(JsonUtil.toJsonString(content));
        obj.setKeyId(key.keyId.get());
        Log.d(LogUtil.getTag(), "In SendChatProcessor prepareMessage " + chatMsg.clientMsgId.get());
        obj.setMessageId(chatMsg.clientMsgId.get());
        return obj;
    }

    /**
     * Sets the same status on each given message, then saves them all in one call.
     */
    private static void updateSendStatus(Context context, List<ChatMessage> messages, int status) {
        for (ChatMessage message : messages) {
            message.sendStatus.set(status);
        }
        ChatMessages.save(context, messages);
    }

    /**
     * An empty list returns OK without any request. All messages are expected to share one group,
     * since only the first message's group id goes into the request.
     */
    public static ServiceError sendMessages(Context context, List<ChatMessage> messages) {
        Log.d(LogUtil.getTag(), "In SendChatProcessor sendMessages");
        if (messages.isEmpty()) {
            Log.i(LogUtil.getTag(), "No message to send.");
            return ServiceError.OK;
        }

        List<UserChatMessage> chatMsgList = new ArrayList<>(messages.size());
        List<ChatMessage> errMessages = new ArrayList<>(messages.size());
        // Ends up holding the error of the last message that failed to convert; it is returned
        // only when at least one conversion failed.
        ServiceError err = LocalError.CLIENT_EXCEPTION;
        Log.d(LogUtil.getTag(), "In SendChatProcessor bf prepareMessage");
        for (ChatMessage chatMsg : messages) {
            try {
                chatMsgList.add(prepareMessage(context, chatMsg));
            } catch (ServiceException e) {
                Log.w(LogUtil.getTag(), "Unable to convert db messages.", e);
                err = e.getServiceError();
                errMessages.add(chatMsg);
            }
        }

        Log.d(LogUtil.getTag(), "In SendChatProcessor bf failed.isEmpty()");
        // Only the messages that failed to convert are marked SEND_FAILED. The ones that converted
        // keep their current status, such as SEND_PENDING set by doWork, and no request is sent.
        if (!errMessages.isEmpty()) {
            // There was an error converting at least one message. The entire batch will be rejected.
            updateSendStatus(context, errMessages, ChatMessage.SEND_FAILED);
            return err;
        }

        ChatMessage chatMsg = messages.get(0);
        Log.d(LogUtil.getTag(), "In SendChatProcessor bf SendChatMessageRequest messages size " + messages.size());
        for (UserChatMessage aChatMsg: chatMsgList) {
            Log.d(LogUtil.getTag(), "In SendChatProcessor bf SendChatMessageRequest aChatMsg keyId " + aChatMsg.getKeyId());
            Log.d(LogUtil.getTag(), "In SendChatProcessor bf SendChatMessageRequest aChatMsg messageId " + aChatMsg.getMessageId());
            Log.d(LogUtil.getTag(), "In SendChatProcessor bf SendChatMessageRequest aChatMsg data " + aChatMsg.getData());
        }
        SendChatMessageRequest req = new SendChatMessageRequest(context);
        req.groupId.set(chatMsg.groupId);
        req.messages.set(chatMsgList);

        SendChatMessageResponse r = new SendChatMessageResponse();
        ApiManager.getInstance(context).getClient().getResponse(req, r);
        Log.d(LogUtil.getTag(), "In SendChatProcessor af r " + r.isOk());
        // The outcome applies to the whole batch: every message becomes SEND_SUCCESSFUL or every
        // one SEND_FAILED, and the response's error is returned either way.
        if (r.isOk()) {
            Log.i(LogUtil.getTag(), "Successfully sent messages: " + messages.size());
            updateSendStatus(context, messages, ChatMessage.SEND_SUCCESSFUL);
        } else {
            Log.w(LogUtil.getTag(), "Unable to send messages: " + r.errorMessage);
            updateSendStatus(context, messages, ChatMessage.SEND_FAILED);
        }
        return r.getServiceError();
    }

    /**
     * Posts already prepared messages for one group and returns the response's error, without
     * saving any message status.
     */
    public static ServiceError sendMsg(Context context, String groupId, List<UserChatMessage> msg) {
        SendChatMessageRequest req = new SendChatMessageRequest(context);
        req.groupId.set(groupId);
        req.messages.set(msg);

        SendChatMessageResponse r = new SendChatMessageResponse();
        ApiManager.getInstance(context).getClient().getResponse(req, r);
        return r.getServiceError();
    }
}
