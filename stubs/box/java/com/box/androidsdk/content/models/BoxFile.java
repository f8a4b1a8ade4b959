/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.models;

import java.util.Date;

/**
 * A stored file and its size in bytes.
 */
public class BoxFile extends BoxItem {

    public BoxFile(String id, String name, Long size, Date createdAt, Date modifiedAt, BoxUser owner) {
        super("file", id, name, size, createdAt, modifiedAt, owner);
    }

    /**
     * A handle that knows only the id.
     */
    public static BoxFile createFromId(String id) {
        return new BoxFile(id, null, null, null, null, null);
    }
}
