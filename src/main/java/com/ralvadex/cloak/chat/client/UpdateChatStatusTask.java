package com.ralvadex.cloak.chat.client;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ralvadex.cloak.chat.widget.MessagesFragment;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.chat.UpdateChatStatusRequest;
import com.ralvadex.ws.client.model.chat.UpdateChatStatusResponse;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the server which of the group's stored messages the current user has now read, so its
 * count of new messages for this user goes down, and marks them read locally too. Own messages
 * and messages already read are left out. Returns 0 when messages were marked read, 1 when none
 * was unread and -1 when the update failed. Afterwards the group's latest messages are fetched
 * in every case; ChatActivity reloads members and list when that refresh completes.
 */
public class UpdateChatStatusTask extends AsyncTask<String, Void, Long> {

    private FragmentActivity act;
    private GroupType groupType;
    private String groupId;
    private MessagesFragment callback;

    public UpdateChatStatusTask(FragmentActivity act, GroupType groupType, String groupId,
                                MessagesFragment callback) {
        this.act = act;
        this.groupType = groupType;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(String... params) {
        if (groupType == null || TextUtil.isEmpty(groupId)) {
            return -1L;
        }
        String user = UserCredential.load(act).user.get();
        List<ChatMessage> messages = ChatMessages.list(act, groupType, groupId);
        if (messages == null) {
            Log.w(LogUtil.getTag(), "Unable to read messages of group: " + groupId);
            return -1L;
        }

        Set<String> readIds = new HashSet<>();
        List<ChatMessage> changed = new ArrayList<>();
        for (ChatMessage m : messages) {
            // Messages without a server id have not been sent yet.
            String msgId = m.msgId.get();
            if (TextUtil.isEmpty(msgId) || TextUtil.equal(m.sender.get(), user, true)
                    || isReadBy(m, user)) {
                continue;
            }
            readIds.add(msgId);
            Set<String> readBy = m.readBy.isEmpty() ? new HashSet<String>()
                    : new HashSet<>(m.readBy.get());
            readBy.add(user);
            m.readBy.set(readBy);
            changed.add(m);
        }
        if (readIds.isEmpty()) {
            Log.d(LogUtil.getTag(), "No unread messages in group: " + groupId);
            return 1L;
        }

        UpdateChatStatusRequest request = new UpdateChatStatusRequest(act);
        request.groupId.set(groupId);
        request.readMsgIds.set(readIds);
        UpdateChatStatusResponse response = new UpdateChatStatusResponse();
        ApiManager.getInstance(act).getClient().getResponse(request, response);

        if (!response.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to update chat status: " + response.errorMessage);
            return -1L;
        }
        Log.i(LogUtil.getTag(), "Marked messages read: " + readIds.size());
        // Stored only after the server took them, so a failed update is sent again next time.
        int count = ChatMessages.save(act, changed);
        if (count != changed.size()) {
            Log.w(LogUtil.getTag(), "Unable to save read status of some messages. Saved: " + count);
        }
        return 0L;
    }

    @Override
    protected void onPostExecute(Long result) {
        Log.d(LogUtil.getTag(), "UpdateChatStatus result: " + result);
        RefreshChatInput input = new RefreshChatInput();
        input.groupType.set(groupType);
        input.groupId.set(groupId);
        ChatOperations.REFRESH_CHAT.start(act, input);

        if (result == 0L && callback.isAdded()) {
            callback.refresh();
        }
    }

    private static boolean isReadBy(ChatMessage m, String user) {
        if (m.readBy.isEmpty()) {
            return false;
        }
        for (String reader : m.readBy.get()) {
            if (TextUtil.equal(reader, user, true)) {
                return true;
            }
        }
        return false;
    }
}
