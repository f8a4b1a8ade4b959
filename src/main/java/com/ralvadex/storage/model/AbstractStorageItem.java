package com.ralvadex.storage.model;

import android.text.TextUtils;

import com.ralvadex.data.Metadata;

/**
 * An item held by a cloud storage provider. The provider's id names it there; the path is built
 * from the chain of parents and the names, so a folder with neither parent nor name is the root
 * "/".
 */
public abstract class AbstractStorageItem {

    private String id;
    private String name;
    private Metadata metadata = new Metadata();
    private AbstractFolder parent;

    public AbstractStorageItem() {
    }

    public AbstractStorageItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null until set to null: a new item starts with empty metadata.
     */
    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public AbstractFolder getParent() {
        return parent;
    }

    public void setParent(AbstractFolder parent) {
        this.parent = parent;
    }

    /**
     * The parent's path and the name joined with "/". For example, "b" under "a" under the root
     * gives "/a/b". A nameless item has no path (null), except the root, whose path is "/". A
     * parent without a path gives its child none either.
     */
    public String getPath() {
        if (TextUtils.isEmpty(name)) {
            return parent == null ? "/" : null;
        }
        if (parent == null) {
            return "/" + name;
        }
        String parentPath = parent.getPath();
        if (parentPath == null) {
            return null;
        }
        return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
    }
}
