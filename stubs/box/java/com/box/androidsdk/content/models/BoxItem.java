/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.models;

import java.util.Date;

/**
 * A file or folder as a listing shows it. The one user of a session both creates and owns what it
 * stores, so creator and owner are the same.
 */
public abstract class BoxItem extends BoxEntity {
    private final String name;
    private final Long size;
    private final Date createdAt;
    private final Date modifiedAt;
    private final BoxUser owner;

    protected BoxItem(String type, String id, String name, Long size, Date createdAt, Date modifiedAt, BoxUser owner) {
        super(type, id);
        this.name = name;
        this.size = size;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /**
     * In bytes; null when not known.
     */
    public Long getSize() {
        return size;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public BoxUser getOwnedBy() {
        return owner;
    }

    public BoxUser getCreatedBy() {
        return owner;
    }
}
