/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.models;

import java.util.Date;

/**
 * A folder. Its size is not tracked. The root folder of every account has the id "0".
 */
public class BoxFolder extends BoxItem {

    public BoxFolder(String id, String name, Date createdAt, BoxUser owner) {
        super("folder", id, name, null, createdAt, createdAt, owner);
    }

    /**
     * A handle that knows only the id.
     */
    public static BoxFolder createFromId(String id) {
        return new BoxFolder(id, null, null, null);
    }
}
