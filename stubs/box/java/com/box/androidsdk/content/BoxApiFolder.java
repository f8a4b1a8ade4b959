/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content;

import android.text.TextUtils;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folder requests of a session. This class also keeps the store that all sessions of the process
 * share: items by id under the root folder "0", and the content of each file. Every request
 * needs a signed-in session and answers with the status codes Box uses (401, 404, 409, ...).
 */
public class BoxApiFolder {
    static final String ROOT_ID = "0";

    /**
     * Store; every access holds the lock of items.
     */
    static final Map<String, BoxItem> items = new LinkedHashMap<>();
    static final Map<String, String> parentIds = new HashMap<>();
    static final Map<String, byte[]> contents = new HashMap<>();
    private static long lastId = 0;

    static {
        items.put(ROOT_ID, new BoxFolder(ROOT_ID, "All Files", new Date(), null));
    }

    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    /**
     * Lists the folder's files and folders in the order they were stored.
     */
    public BoxApiFile.Request<List<BoxItem>> getItemsRequest(final String id) {
        return () -> {
            synchronized (items) {
                signedInUser(session);
                find(id, "folder");
                List<BoxItem> children = new ArrayList<>();
                for (BoxItem item : items.values()) {
                    if (id.equals(parentIds.get(item.getId()))) {
                        children.add(item);
                    }
                }
                return children;
            }
        };
    }

    /**
     * Fails with 409, naming the existing item, when the parent already holds the name.
     */
    public BoxApiFile.Request<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return () -> {
            synchronized (items) {
                BoxUser user = signedInUser(session);
                find(parentId, "folder");
                checkName(parentId, name);
                BoxFolder folder = new BoxFolder(nextId(), name, new Date(), user);
                put(folder, parentId);
                return folder;
            }
        };
    }

    public DeleteRequest getDeleteRequest(String id) {
        return new DeleteRequest(id);
    }

    /**
     * Deletes a folder. Unless recursive, a folder that still holds items fails with 400. The root
     * cannot be deleted (403).
     */
    public class DeleteRequest implements BoxApiFile.Request<Void> {
        private final String id;
        private boolean recursive = true;

        DeleteRequest(String id) {
            this.id = id;
        }

        public DeleteRequest setRecursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        @Override
        public Void send() throws BoxException {
            synchronized (items) {
                signedInUser(session);
                find(id, "folder");
                if (ROOT_ID.equals(id)) {
                    throw new BoxException("The root folder cannot be deleted.", 403, "access_denied_insufficient_permissions", null);
                }
                if (!recursive && parentIds.containsValue(id)) {
                    throw new BoxException("Folder is not empty.", 400, "folder_not_empty", null);
                }
                remove(id);
                return null;
            }
        }
    }

    /**
     * The session's user; 401 when the session holds no access token.
     */
    static BoxUser signedInUser(BoxSession session) throws BoxException {
        BoxAuthentication.BoxAuthenticationInfo info = session == null ? null : session.getAuthInfo();
        if (info == null || TextUtils.isEmpty(info.accessToken()) || info.getUser() == null) {
            throw new BoxException("Not signed in to Box.", 401, "unauthorized", null);
        }
        return info.getUser();
    }

    /**
     * The stored item with this id and type ("file" or "folder"); 404 when there is none.
     */
    static BoxItem find(String id, String type) throws BoxException {
        BoxItem item = items.get(id);
        if (item == null || !item.getType().equals(type)) {
            throw new BoxException("Not found: " + type + " " + id, 404, "not_found", null);
        }
        return item;
    }

    /**
     * 409 naming the item that already holds the name in the folder; 400 for an empty name.
     */
    static void checkName(String parentId, String name) throws BoxException {
        if (TextUtils.isEmpty(name) || name.contains("/") || name.contains("\\")) {
            throw new BoxException("Invalid name: " + name, 400, "bad_request", null);
        }
        for (BoxItem item : items.values()) {
            if (parentId.equals(parentIds.get(item.getId())) && name.equals(item.getName())) {
                throw new BoxException("Item with the same name already exists", 409, "item_name_in_use",
                        Collections.<BoxEntity>singletonList(item));
            }
        }
    }

    static String nextId() {
        return Long.toString(++lastId);
    }

    /**
     * Stores a new item under parentId, or replaces the item with the same id.
     */
    static void put(BoxItem item, String parentId) {
        items.put(item.getId(), item);
        parentIds.put(item.getId(), parentId);
    }

    /**
     * Removes the item, the content of a file, and everything below a folder.
     */
    static void remove(String id) {
        for (String childId : new ArrayList<>(parentIds.keySet())) {
            if (id.equals(parentIds.get(childId))) {
                remove(childId);
            }
        }
        items.remove(id);
        parentIds.remove(id);
        contents.remove(id);
    }
}
