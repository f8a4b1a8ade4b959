/*
 * Account lookups that delegate to the generic QueryHelper find and list, returning one account by
 * local row id or by username, or every account.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.db.tables.Account;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class Accounts extends QueryHelper {

    public static Account find(Context ctx, long id) {
        return find(ctx, Account.class, id);
    }

    public static Account find(Context ctx, String username) {
        // When several rows share the username, the first one returned is used.
        return ListUtil.firstOf(list(ctx, Account.class, username));
    }

    public static List<Account> list(Context ctx) {
        return list(ctx, Account.class);
    }

}
