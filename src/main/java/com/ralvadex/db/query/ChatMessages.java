/*
 * Chat message lookups scoped to a group type and group name, plus lookups by message id within a
 * group and by local row id.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class ChatMessages extends QueryHelper {

    /**
     * Finds the most recent message of the group whose send status is 0.
     */
    public static ChatMessage findLastSent(Context ctx, GroupType groupType, String groupName) {
        // A blank instance is used only to get the group selection and the column names.
        final ChatMessage msg = new ChatMessage();
        // Narrows the model's group selection to rows whose send status equals SEND_SUCCESSFUL.
        // The two args set below fill its placeholders, group type first.
        String q = msg.getQuerySelection(groupType, groupName) +  " and " + msg.sendStatus.name() + " = " + ChatMessage.SEND_SUCCESSFUL;
        QueryCriteria qc = new QueryCriteria();
        qc.setLimit(1);
        qc.setOffset(0);
        qc.setSelection(q);
        qc.setArgs(new String[] {groupType.toString(), groupName});
        // Descending timestamp combined with a limit of 1 makes the single result the newest
        // matching message.
        qc.setOrderBy(msg.timestamp.name());
        qc.setAscending(false); // desc order
        return ListUtil.firstOf(query(ctx, ChatMessage.class, qc));
    }

    public static ChatMessage find(Context ctx, GroupType groupType, String groupName, String cmid) {
        return ListUtil.firstOf(list(ctx, ChatMessage.class, groupType.toString(), groupName, cmid));
    }

    public static ChatMessage find(Context ctx, long id) {
        return find(ctx, ChatMessage.class, id);
    }

    public static List<ChatMessage> list(Context ctx, GroupType groupType, String groupName) {
        return list(ctx, ChatMessage.class, groupType.toString(), groupName);
    }
}
