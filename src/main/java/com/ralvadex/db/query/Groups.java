/*
 * Group queries. Single groups are found by local row id or by group id. findLast and list build a
 * QueryCriteria that is optionally filtered by group type (and, for list, by owner) and is always
 * ordered by creation time, newest first.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.db.tables.Group;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class Groups extends QueryHelper {

    public static Group find(Context ctx, long id) {
        return find(ctx, Group.class, id);
    }

    public static Group find(Context ctx, String groupId) {
        return ListUtil.firstOf(list(ctx, Group.class, groupId));
    }

    public static Group findLast(Context ctx) {
        // A null type means no type filter, so this returns the newest group of any type.
        return findLast(ctx, null);
    }

    public static Group findLast(Context ctx, GroupType groupType) {
        QueryCriteria qc = new QueryCriteria();
        // Without a type, the selection stays unset and every group is a candidate.
        if (groupType != null) {
            qc.setSelection("group_type = ?");
            qc.setArgs(new String[]{groupType.toString()});
        }
        qc.setOrderBy("created_at");
        qc.setAscending(false);
        // Limit 1 combined with descending created_at yields only the newest row.
        qc.setLimit(1);
        qc.setOffset(0);
        return ListUtil.firstOf(query(ctx, Group.class, qc));
    }

    public static List<Group> list(Context ctx) {
        return list(ctx, null);
    }

    public static List<Group> list(Context ctx, GroupType groupType) {
        return list(ctx, groupType, null);
    }

    public static List<Group> list(Context ctx, GroupType groupType, String user) {
        QueryCriteria qc = new QueryCriteria();
        if (groupType != null) {
            // The owner filter applies only together with a type. With a null type the user
            // argument is ignored and all groups are listed.
            if (user != null) {
                qc.setSelection("group_type = ? AND owner = ?");
                qc.setArgs(new String[]{groupType.toString(), user});
            } else {
                qc.setSelection("group_type = ?");
                qc.setArgs(new String[]{groupType.toString()});
            }
        }
        qc.setOrderBy("created_at");
        qc.setAscending(false);
        return query(ctx, Group.class, qc);
    }

    public static int deleteAll(Context ctx) {
        // Removes every group row and returns the result of QueryHelper.deleteAll.
        return deleteAll(ctx, new Group());
    }
}
