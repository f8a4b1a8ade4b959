/*
 * Brings the signed-in user's group listing and group chat messages from the server into the local
 * database. doWork either refreshes one named group or refreshes the whole group listing and then
 * every local group. For each group, updateChat pulls one page of user messages, links each
 * message to its neighbour and saves them. It then stores the unread count, fetches any missing
 * group keys and saves decrypted copies of the message content. doWork stores the input and output
 * in fields, and updateGroups reads the forced flag from that input, so doWork must run before the
 * helpers. Progress is reported through sendStatusUpdate.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.Cipher;
import com.ralvadex.crypto.CipherFactory;
import com.ralvadex.crypto.Hash;
import com.ralvadex.db.query.CacheVersions;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.query.ResourceKeys;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.FcmMessageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.chat.ChatMessageInfo;
import com.ralvadex.ws.client.model.chat.GetChatStatusRequest;
import com.ralvadex.ws.client.model.chat.GetChatStatusResponse;
import com.ralvadex.ws.client.model.chat.QueryChatMessageRequest;
import com.ralvadex.ws.client.model.chat.QueryChatMessageResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.group.GroupInfo;
import com.ralvadex.ws.client.model.group.QueryGroupsRequest;
import com.ralvadex.ws.client.model.group.QueryGroupsResponse;
import com.ralvadex.ws.client.model.key.GetGroupKeyRequest;
import com.ralvadex.ws.client.model.key.GetGroupKeyResponse;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Queries chat messages.
 */
public class RefreshChatProcessor extends ServiceProcessor {
  /**
   * Cache name under which CacheVersions tracks both the listing version sent to the server and
   * whether the listing was refreshed recently.
   */
  private static final String GROUP_QUERY_NAME = "member_group_query";

  private static final long MIN_REFRESH_INTERVAL = 5L * 1000;

  /**
   * Both fields are reassigned at the start of every doWork call; updateGroups depends on
   * refreshChatInput being set here first.
   */
  private RefreshChatInput refreshChatInput = null;
  private RefreshChatOutput refreshChatOutput = null;

  /**
   * Passes the input and output model classes to the base processor, which hands instances of them
   * to doWork.
   */
  public RefreshChatProcessor(BaseService context) {
    super(context, RefreshChatInput.class, RefreshChatOutput.class);
  }

  @Override
  public ServiceError doWork(Intent intent, Model input, Model output) {
    refreshChatInput = (RefreshChatInput) input;
    refreshChatOutput = (RefreshChatOutput) output;
    ServiceError error;
    if (refreshChatInput.groupType.exists() && refreshChatInput.groupId.exists()) {
      if (Groups.find(getContext(), refreshChatInput.groupId.get()) == null) {
        error = updateAllGroups();
        if (error != ServiceError.OK) {
          return LocalError.CLIENT_UPDATE_ALL_GROUPS_ERROR;
        }
      }
      // Looked up again because updateAllGroups may have just replaced the local group rows.
      Group group = Groups.find(getContext(), refreshChatInput.groupId.get());
      if (group == null) {
        Log.w(LogUtil.getTag(), "Unable to find group: " + refreshChatInput.groupId);
        return LocalError.CLIENT_EXCEPTION;
      }
      error = updateChat(group);
    } else {
      error = updateAllGroups();
      if (error != ServiceError.OK) {
        return LocalError.CLIENT_UPDATE_ALL_GROUPS_ERROR;
      }
      error = updateAllChat();
    }
    if (error != ServiceError.OK) {
      return LocalError.CLIENT_REFRESH_CHAT_ERROR;
    }
    return ServiceError.OK;
  }

  /**
   * Queries all personal groups.
   */
  private ServiceError updateAllGroups() {
    ServiceError error = updateGroups();
    if (error == ServiceError.OK) {
      sendStatusUpdate(error, 2, 1, "Groups updated.");
    } else {
      sendStatusUpdate(error, 2, 1, error.getMessage());
    }
    return error;
  }

  /**
   * Queries chat messages for all local groups from server.
   */
  private ServiceError updateAllChat() {
    // A null list is treated as a database failure, while an empty list skips the loop and reports
    // only the final step (1 of 1).
    List<Group> groups = Groups.list(getContext());
    if (groups == null) {
      Log.w(LogUtil.getTag(), "Unable to query groups in local db.");
      return LocalError.CLIENT_EXCEPTION;
    }
    // The total counts one step per group plus a closing step; with 3 groups the updates report 1,
    // 2 and 3 of 4, then 4 of 4.
    int length = groups.size();
    int i = 0;
    ServiceError result = ServiceError.OK;
    // Every group is attempted even after a failure; result keeps only the first error seen, which
    // the final status and the return value carry.
    for (Group g : groups) {
      ServiceError error = updateChat(g);
      i++;
      if (error == ServiceError.OK) {
        sendStatusUpdate(error, length + 1, i, "Group chat updated.");
      } else {
        sendStatusUpdate(error, length + 1, i, error.getMessage());
        if (result == ServiceError.OK) {
          result = error;
        }
      }
    }
    sendStatusUpdate(result, length + 1, length + 1, result.getMessage());
    return result;
  }

  /**
   * Queries chat messages for the given group from server.
   */
  private ServiceError updateChat(Group g) {
    ServiceError error;
    ApiClient client = ApiManager.getInstance(getContext()).getClient();
    if (! UserCredential.load(getContext()).hasSession()) {
      Log.w(LogUtil.getTag(), "User not logged in. Abort updating chat.");
      return LocalError.CLIENT_NO_SESSION;
    }

    Log.d(LogUtil.getTag(), "Updating chat for group: " + g.groupId + ", " + g.name);
    // The msgId of the last sent message stored for this group becomes the request bound; it stays
    // null when no such message exists locally.
    String bound = null;
    ChatMessage lastSent = ChatMessages.findLastSent(getContext(), g.groupType.get(), g.groupId.get());
    if (lastSent != null) {
      bound = lastSent.msgId.asString();
    }

    if (bound != null) {
      Log.d(LogUtil.getTag(), "Has bound: " + bound + " for group " + g.groupId);
    } else {
      Log.d(LogUtil.getTag(), "No bound found for group: " + g.groupId);
    }

    QueryChatMessageRequest request = new QueryChatMessageRequest(getContext());
    request.groupId.set(g.groupId);
    request.bound.set(bound);
    // A single request of at most 50 messages is made; there is no paging loop here.
    request.limit.set(50);

    List<ChatMessage> messageList = new LinkedList<>();
    Set<String> keyIds = new HashSet<>();
    QueryChatMessageResponse response = new QueryChatMessageResponse();
    client.getResponse(request, response);
    if (response.isOk()) {
      List<ChatMessageInfo> list = response.list.get();
      Log.d(LogUtil.getTag(), "In RefreshChatProcessor has " + list.size() + " new messages.");

      List<ChatMessageInfo> userChatMsgList = new ArrayList<ChatMessageInfo>();
      for(ChatMessageInfo info: list) {
        // The type comparison ignores case; messages of any type other than USER are dropped
        // before processing.
        if(FcmMessageType.USER.toString().toLowerCase().equals(info.getMessageType().toLowerCase())) {
          userChatMsgList.add(info);
        }
      }

      //Reverse the order as we iterate thru the list
      ChatMessage last = null;
      // Walks the filtered list from its end to its start, and each message's prev fields point to
      // the message handled just before it. For a server list [A, B, C], C gets empty prev values,
      // B gets C and A gets B. Because each message is inserted at index 0, messageList ends as
      // [A, B, C] again.
      for (ChatMessageInfo info : Lists.reverse(userChatMsgList)) {
        Log.d(LogUtil.getTag(), "In RefreshChatProcessor ChatMessageInfo loop");
        // Such messages are skipped entirely, so their key ids are not collected either.
        if (info.getData() == null || info.getGroupType() == null) {
          Log.d(LogUtil.getTag(), "In RefreshChatProcessor data or groupType is null. Likely status_update messages.");
          continue;
        }

        ChatMessage m = null;
        // Matching on the client msg id updates a locally stored copy in place, marking it
        // SEND_SUCCESSFUL and filling in server fields, instead of creating a second row.
        if (! TextUtil.isEmpty(info.getClientMsgId())) {
          Log.d(LogUtil.getTag(), "Checking messages in db with client msg id: " + info.getClientMsgId());
          ChatMessage m2 = ChatMessages.find(getContext(), g.groupType.get(), g.groupId.get(),
              info.getClientMsgId());
          if (m2 != null) {
            Log.d(LogUtil.getTag(), "Found saved message: " + m2.clientMsgId);
            m2.sendStatus.set(ChatMessage.SEND_SUCCESSFUL);
            m2.withInfo(info);
            m = m2;
          } else {
            Log.d(LogUtil.getTag(), "Saved message not found: " + info.getClientMsgId());
          }
        } else {
          Log.w(LogUtil.getTag(), "Server message doesn't have client msg id: " + info.getMessageId());
        }

        if (m == null) {
          Log.w(LogUtil.getTag(), "Creating new message: " + info.getMessageId());
          Log.w(LogUtil.getTag(), "Creating new message info.sender: " + info.getSender());
          m = new ChatMessage(info);
          Log.w(LogUtil.getTag(), "Created new message m.sender: " + m.sender.get());
        }

        Log.d(LogUtil.getTag(),"In RefreshChatProcessor bf set last msg info");
        // The first message processed gets empty strings rather than null for both prev fields.
        if(last == null) {
          Log.d(LogUtil.getTag(), "In RefreshChatProcessor bf set last msg info m.sender " + m.sender);
          m.prevMsgId.set("");
          m.prevMsgSender.set("");
        }else{
          Log.d(LogUtil.getTag(),"In RefreshChatProcessor bf set last msg info last.sender " + last.sender);
          m.prevMsgId.set(last.msgId);
          m.prevMsgSender.set(last.sender);
        }
        //Add to the first position in the LinkedList
        messageList.add(0, m);
        // The set removes duplicate key ids, so each key is requested at most once.
        if (info.getKeyId() != null) {
          keyIds.add(info.getKeyId().toString());
        }
        //Reset the last variable
        last = m;
      }

      Log.d(LogUtil.getTag(), "Saving " + messageList.size() + " messages.");
      if (messageList.size() > 0) {
        // lastMsg is the final element of messageList, which is the final user message in the
        // server's list. lastSeen only moves forward: with lastSeen 100 and timestamp 150 it
        // becomes 150, and missing values count as 0.
        ChatMessage lastMsg = ListUtil.lastOf(messageList);
        Log.d(LogUtil.getTag(), "g.lastSeen: " + g.lastSeen + " lastMsg.timestamp: " + lastMsg.timestamp);
        if (g.lastSeen.orElse(0L) < lastMsg.timestamp.orElse(0L)) {
          Log.d(LogUtil.getTag(), "Updating group timestamp: " + g.toJsonString(true));
          g.lastSeen.set(lastMsg.timestamp);
          ChatMessages.save(getContext(), g);
        }
        // Any shortfall in the saved count aborts before the status query, key fetch and
        // decryption.
        int count = ChatMessages.save(getContext(), messageList);
        if (count != messageList.size()) {
          Log.w(LogUtil.getTag(), "Unable to save messages.");
          return LocalError.CLIENT_IO_EXCEPTION;
        }
        Log.d(LogUtil.getTag(), "Messages saved.");
      }
    } else {
      Log.w(LogUtil.getTag(), "Failed to query chat messages: " + response.errorMessage);
      // The server's error is returned as is, and the group row is not saved.
      return response.getServiceError();
    }

    // A failed status query leaves newMsgCount unchanged, but the group is still saved below.
    GetChatStatusRequest status_request = new GetChatStatusRequest(getContext());
    status_request.groupId.set(g.groupId);

    GetChatStatusResponse status_response = new GetChatStatusResponse();

    client.getResponse(status_request, status_response);

    if(status_response.isOk()){
      Log.i(LogUtil.getTag(), "Successfully get chat status");
      g.newMsgCount.set(status_response.newMsgCount.get());
    } else {
      Log.w(LogUtil.getTag(), "Failed to get chat status: " + status_response.errorMessage);
    }

    // Persists the lastSeen and newMsgCount values set above in one save.
    Groups.save(getContext(), g);

    // Get keys from server.
    error = updateChatKeys(g, keyIds);
    if (error != ServiceError.OK) {
      Log.w(LogUtil.getTag(), "Unable to get chat keys: " + error.getMessage());
      return error;
    }
    // Decrypt/decode text fields.
    List<ChatMessage> messageList2 = new ArrayList<>(messageList.size());
    for (ChatMessage m : messageList) {
      // A message qualifies only when it is not yet decrypted, has text or a thumbnail, and
      // carries a key id.
      if (m.contentDecrypted.isFalse()
          && (! m.contentText.isEmpty() || ! m.contentThumbnail.isEmpty())
          && m.keyId.exists()) {
        Log.d(LogUtil.getTag(), "Decrypting text for message: " + m.clientMsgId);
        ResourceKey rKey = ResourceKeys.getKey(getContext(), ResourceType.GROUP, m.groupId.get(),
            m.keyId.get(), false);
        if (rKey != null) {
          // Derive the per-message key by xoring the group key with the SHA-256 hash
          // of the message's client msg id.
          byte[] digest = Hash.sha256().putBytes(m.clientMsgId.asUtf8()).hash().asBytes();
          byte[] key = TextUtil.xor(rKey.data.asBytes(), digest);
          try {
            Cipher cipher = CipherFactory.get(rKey.keyType.get());
            String text = m.contentText.get();
            // Text that is not valid base64 is left unchanged, and the message is still marked
            // decrypted if no exception follows.
            if (TextUtil.isValidBase64(text)) {
              byte[] data = cipher.withKey(key).decrypt(TextUtil.fromBase64(text)).asBytes();
              m.contentText.set(new String(data, "UTF-8"));
              Log.d(LogUtil.getTag(), "Content text decrypted.");
            }
            if (TextUtil.isValidBase64(m.contentThumbnail.get())) {
              byte[] image = cipher.withKey(key).decrypt(m.contentThumbnail.asBytes()).asBytes();
              m.contentThumbnail.set(image);
              Log.d(LogUtil.getTag(), "Content thumbnail decrypted.");
            }
            m.contentDecrypted.set(true);
            messageList2.add(m);
          } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to decrypt text/thumbnail for message: " + m.clientMsgId, e);
          }
        } else {
          Log.w(LogUtil.getTag(), "Resource key not found for keyId: " + m.keyId + " groupId: " + m.groupId.get());
        }
      } else {
        Log.d(LogUtil.getTag(), "Message decryption skipped: " + m.clientMsgId);
      }
    }
    // The first save has already happened, so a count mismatch here leaves the messages stored but
    // not decrypted.
    if (messageList2.size() > 0) {
      int count = ChatMessages.save(getContext(), messageList2);
      if (count != messageList2.size()) {
        Log.w(LogUtil.getTag(), "Unable to save decrypted/decoded messages.");
        return LocalError.CLIENT_IO_EXCEPTION;
      }
      Log.d(LogUtil.getTag(), "Decrypted/decoded messages saved.");
    } else {
      Log.d(LogUtil.getTag(), "No messages was decrypted.");
    }
    return ServiceError.OK;
  }

  /**
   * Queries group chat key(s) from server.
   */
  private ServiceError updateChatKeys(Group g, Set<String> ids) {
    Log.d(LogUtil.getTag(), "Updating chat keys: " + ids.size());
    if (ids.isEmpty()) {
      return ServiceError.OK;
    }

    Set<String> needIds = new HashSet<>();
    for (String id : ids) {
      Log.d(LogUtil.getTag(), "iterating through KeyIds, keyId: " + id);
      ResourceKey key = ResourceKeys.getKey(getContext(), ResourceType.GROUP, g.groupId.get(), id,
          false);
      if (key == null) {
        needIds.add(id);
      }
    }
    if (needIds.isEmpty()) {
      Log.d(LogUtil.getTag(), "All keys are already in db.");
      return ServiceError.OK;
    }
    Log.d(LogUtil.getTag(), "Retrieving keys from server: " + needIds.size());

    // The session is checked only once a network call is actually needed.
    if (! UserCredential.load(getContext()).hasSession()) {
      Log.w(LogUtil.getTag(), "User not logged in. Abort getting keys.");
      return LocalError.CLIENT_NO_SESSION;
    }

    ApiClient client = ApiManager.getInstance(getContext()).getClient();
    GetGroupKeyRequest request = new GetGroupKeyRequest(getContext());

    request.groupId.set(g.groupId);
    request.keyIds.set(needIds);

    GetGroupKeyResponse response = new GetGroupKeyResponse();

    client.getResponse(request, response);

    if (response.isOk()) {
      List<ResourceKey> keyList = new ArrayList<>();
      Log.d(LogUtil.getTag(), "Setting keys to groupId: " + g.groupId.get());
      for (ResourceKeyInfo info : response.keys.get()) {
        // Each returned key is stored under the GROUP resource type and this group's id.
        ResourceKey k = new ResourceKey(ResourceType.GROUP, g.groupId.get(), info);
        keyList.add(k);
      }
      if (keyList.size() > 0) {
        Log.d(LogUtil.getTag(), "Saving keys to db: " + keyList.size());
        for(ResourceKey k: keyList){
          Log.d(LogUtil.getTag(), "Saving keys to db: " + k.keyId);
        }
        int count = ResourceKeys.save(getContext(), keyList);
        Log.d(LogUtil.getTag(), "Saved keys to db: " + count + "/" + keyList.size());
        // A partial save yields CLIENT_IO_EXCEPTION, even though the keys that were saved stay
        // stored.
        if (count == keyList.size()) {
          return ServiceError.OK;
        } else {
          Log.w(LogUtil.getTag(), "Unable to save some of the keys. Saved: " + count);
          return LocalError.CLIENT_IO_EXCEPTION;
        }
      } else {
        Log.d(LogUtil.getTag(), "No keys returned by server.");
        return ServiceError.OK;
      }
    } else {
      Log.w(LogUtil.getTag(), "Failed to retrieving keys from server: " + response.errorMessage);
      return response.getServiceError();
    }
  }

  /**
   * Query group info of current/my groups from server.
   *
   * @return Error code. ServiceError.OK on success.
   */
  private ServiceError updateGroups() {
    Log.d(LogUtil.getTag(), "Updating personal group listing.");

    ApiClient client = ApiManager.getInstance(getContext()).getClient();
    if (! UserCredential.load(getContext()).hasSession()) {
      Log.w(LogUtil.getTag(), "User not logged in. Abort processing.");
      return LocalError.CLIENT_NO_SESSION;
    }

    if (! refreshChatInput.forced.isTrue())
    {
      if (CacheVersions.isRecentlyCached(getContext(), GROUP_QUERY_NAME)) {
        return ServiceError.OK;
      }
    }

    Log.d(LogUtil.getTag(), "Querying groups on server.");
    List<Group> groupList = new LinkedList<>();
    QueryGroupsRequest request = new QueryGroupsRequest(getContext());
    long oldVersion = CacheVersions.getCacheVersion(getContext(), GROUP_QUERY_NAME);
    request.cachedVersion.set(oldVersion);
    request.limit.set(50);
    request.count.set(true);
    QueryGroupsResponse response = new QueryGroupsResponse();
    client.getResponse(request, response);
    // NOT_CHANGED is checked before isOk so that reply counts as success without any rewrite.
    if (response.errorCode.equalsValue(ServiceError.NOT_CHANGED.getCode())) {
      Log.d(LogUtil.getTag(), "Group list has not been changed.");
      return ServiceError.OK;
    }
    if (response.isOk()) {
      // A missing version becomes -1, and that is what gets stored as the cache version after a
      // successful save.
      long version = response.version.orElse(-1L);
      Log.d(LogUtil.getTag(), "Has version from query result: " + version);
      while (true) {
        List<GroupInfo> serverGroups = response.list.get();
        Log.d(LogUtil.getTag(), "Has personal groups from server: " + serverGroups.size());
        if (serverGroups.size() > 0) {
          for (GroupInfo gi : serverGroups) {
            Group g = new Group(gi);
            // Inserting at the front reverses the server order, so groupList.get(0) is always the
            // last group of the latest page.
            groupList.add(0, g);
          }
        }
        // A page shorter than 50 ends the loop. With 120 groups the pages hold 50, 50 and 20. With
        // exactly 100, a third request returns 0 groups and ends it.
        if (serverGroups.size() < 50) {
          break;
        }
        // The cursor is the id of the last group received, taken from the front of groupList.
        request.cursor.set(groupList.get(0).groupId);
        response = new QueryGroupsResponse();
        client.getResponse(request, response);
        // A failed page returns before the delete, so the existing local listing is left intact.
        if (!response.isOk()) {
          Log.w(LogUtil.getTag(), "Failed to query groups on server: " + response.errorMessage);
          return response.getServiceError();
        }
      }
      // All local group rows are removed first, so after a full save only groups from this
      // response remain.
      Groups.deleteAll(getContext(), new Group());
      int count = Groups.save(getContext(), groupList);
      Log.d(LogUtil.getTag(), "Saved groups to local db: " + count + "/" + groupList.size());
      if (count != groupList.size()) {
        Log.w(LogUtil.getTag(), "Unable to save some of the groups. Saved: " + count);
        // Returning here skips the version update below, so the stored cache version is not
        // advanced after a partial save.
        return LocalError.CLIENT_IO_EXCEPTION;
      }
      // Update cache list version.
      CacheVersions.setCacheVersion(getContext(), GROUP_QUERY_NAME, version);
      return ServiceError.OK;
    } else {
      Log.w(LogUtil.getTag(), "Failed to query groups on server: " + response.errorMessage);
      return response.getServiceError();
    }
  }
}
