package com.ralvadex.cloak.utils;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.util.LogUtil;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtil {
    public static void updateBadge(Context context) {
        Log.d(LogUtil.getTag(), "updating badge");

        // A null list leaves the badge unchanged. Groups with no new-message count add 0.
        List<Group> group = Groups.list(context);
        if (group == null) return ;

        long bc = 0;
        for (Group g:group) {
            Log.d(LogUtil.getTag(), "group: " + g.name.get() + " count: " + String.valueOf(g.newMsgCount.get()));
            long l = g.newMsgCount.orElse(0L);
            bc += l;
        }

        Log.d(LogUtil.getTag(), "badge count: " + bc);
        // Narrowed to int, so totals above Integer.MAX_VALUE wrap.
        ShortcutBadger.applyCount(context, (int) bc);
    }
}
