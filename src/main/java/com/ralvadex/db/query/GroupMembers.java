/*
 * Group membership queries: one membership row by local id or by group and member, all members of
 * a group, and bulk removal of a group's members.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class GroupMembers extends QueryHelper {

    public static GroupMember find(Context ctx, long id) {
        return find(ctx, GroupMember.class, id);
    }

    public static GroupMember find(Context ctx, String group, String member) {
        return ListUtil.firstOf(list(ctx, GroupMember.class, group, member));
    }

    public static List<GroupMember> list(Context ctx, String group) {
        return list(ctx, GroupMember.class, group);
    }

    public static int delete(Context ctx, String group) {
        // Matches every membership row of the group through a bound argument. The result is
        // whatever QueryHelper.delete returns.
        final String whereClause = "group_id = ?";
        final String[] whereArgs = new String[]{group};
        return delete(ctx, new GroupMember(), whereClause, whereArgs);
    }
}
