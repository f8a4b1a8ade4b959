/*
 * Wraps User lookups: find matches an email against User's query selection and returns the first
 * row, and list passes no keys.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.db.tables.User;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class Users extends QueryHelper {

    public static User find(Context context, String email) {
        return ListUtil.firstOf(list(context, User.class, email));
    }

    public static List<User> list(Context context) {
        return QueryHelper.list(context, User.class);
    }
}
