/*
 * Builds the name of each user's own preferences file and holds the key strings stored in it. The
 * name is the username, an underscore and "_prefs", so "user1" gives "user1__prefs" with a double
 * underscore, since the suffix already starts with one.
 */
package com.ralvadex.cloak.utils;

import android.text.TextUtils;

public class UserPreferences {

    private final static boolean TEST = false;

    private static final String USER_PREFS_SUFFIX = "_prefs" + (TEST ? "_test": "");
    public static String getPrefsName(String username){
        if (TextUtils.isEmpty(username)){
            // A null username is rejected here too, because TextUtils.isEmpty treats null as
            // empty.
            throw new IllegalArgumentException("Username cannot be empty for certificate file");
        }
        return  username + "_" + USER_PREFS_SUFFIX;
    }

    public static final String PREF_LAST_VERIF_MAIL = "last_verif_mail_at";

    public static class Messages {
        public static final String EARLIEST_MESSAGE_TS = "pref_earliest_msg_ts";
        public static final String EARLIEST_MESSAGE_ID = "pref_earliest_msg_id";
        public static final String LATEST_MESSAGE_TS = "pref_latest_msg_ts";
        public static final String LATEST_MESSAGE_ID = "pref_latest_msg_id";

    }
}
