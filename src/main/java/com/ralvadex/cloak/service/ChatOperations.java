/*
 * Sends a chat notice about a newly produced file to a list of recipients. sendChatNotification
 * drops guests, checks the attachment size and looks up an existing group for the recipients
 * through GroupUtil. If no group matches, it starts a CreatePersonalGroupTask with the file;
 * otherwise it calls sendChatNotiMsg, which posts a text line and then the file as an attachment
 * to that group. A static block registers the class's operations once, when the class loads.
 */
package com.ralvadex.cloak.service;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.contact.CreatePersonalGroupTask;
import com.ralvadex.db.tables.Group;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.Operator;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.utils.GroupUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatOperations extends BaseOperations {

    static {
        addAllOperations(ChatOperations.class);
        // Each registered operator is bound to BaseService as its service type.
        for (Operator operator : ChatOperations.getOperations()) {
            operator.withServiceType(BaseService.class);
        }
    }

    public static boolean sendChatNotification(Activity act ,String clkFilePath, List<String> recipients, List<String> guestUsers) {

        Log.d(LogUtil.getTag(), "In sendChatNotification recipients size bf " + recipients.size());
        // An empty list returns false before any other work is done.
        if(recipients.size() < 1) {
            return false;
        }

        if (guestUsers != null && guestUsers.size() > 0) {
            // removeAll changes the caller's list in place, so the caller sees it without the
            // guests afterwards.
            recipients.removeAll(guestUsers);
        }

        Log.d(LogUtil.getTag(), "In sendChatNotification recipients size af " + recipients.size());
        // If every recipient was also a guest (for example two recipients, both in guestUsers),
        // nothing is left and the method returns false.
        if(recipients.size() < 1) {
            return false;
        }

        String email = UserCredential.current(act).user.get();

        Uri fileUri = Uri.fromFile(new File(clkFilePath));
        // An oversize file shows a toast and returns false before any group is looked up or
        // created.
        if(ChatActivity.attachmentLimitExceeded(act, fileUri)) {
            Dialogs.showToast(act, R.string.max_attachment_size_exceeded);
            return false;
        }
        String filename = fileUri.getLastPathSegment();

        Log.d(LogUtil.getTag(), "In sendChatNotification clkFilePath " + clkFilePath);
        Log.d(LogUtil.getTag(), "In sendChatNotification fileUri " + fileUri.getPath());
        Log.d(LogUtil.getTag(), "In sendChatNotification filename " + filename);

        Group foundGrp = GroupUtil.checkGroupName(act, recipients);
        Log.d(LogUtil.getTag(), "In sendChatNotification foundGrp " + foundGrp);
        if (foundGrp == null) {
            // With no matching group, the recipients become map keys with empty values for the
            // task. The later true return then means the task was started, not that the message
            // was delivered.
            Map<String, String> contactLs = new HashMap<String, String>();
            for (String ea : recipients) {
                contactLs.put(ea, "");
            }
            Log.d(LogUtil.getTag(), "In sendChatNotification bf CreatePersonalGroupTask");
            new CreatePersonalGroupTask(act, email, contactLs, filename, null, fileUri).execute();
        } else {
            sendChatNotiMsg(act, email, foundGrp.groupType.get(), foundGrp.groupId.get(), fileUri);
        }

        Log.d(LogUtil.getTag(), "In sendChatNotification done");

        return true;

    }

    public static void sendChatNotiMsg(Activity act, String email, GroupType groupType, String groupId, Uri fileUri) {
        // The localized text is formatted with the sender's email and is sent before the
        // attachment.
        String txtMsg = act.getString(R.string.new_clk_file_notify, email);
        Log.d(LogUtil.getTag(), "In sendChatNotiMsg text " + txtMsg);
        ChatActivity.sendTextChat(act, txtMsg, groupType, groupId);
        Log.d(LogUtil.getTag(), "In sendChatNotiMsg bf send attachment");
        ChatActivity.sendChatAttachment(act, fileUri, groupType, groupId);
    }
}
