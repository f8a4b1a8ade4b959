/*
 * Represents a Box folder in the storage model and lists its children, creates it and deletes it
 * through a BoxApiFolder bound to the session. The BoxFolder reference is resolved lazily: path
 * "/" maps to Box's root ID "0", and any other folder needs an ID. Listing fills two cached child
 * lists of BoxStorageFolder and BoxStorageFile objects that share this session and point back here
 * as parent. Creation either uses the parent's ID or walks the path from the root, reusing any
 * same-named folder that Box reports as a conflict.
 */
package com.ralvadex.storage.provider.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.ralvadex.data.Metadata;
import com.ralvadex.oauth.BoxSessionHelper;
import com.ralvadex.storage.model.AbstractFile;
import com.ralvadex.storage.model.AbstractFolder;
import com.ralvadex.storage.model.AbstractStorageItem;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.LinkedList;
import java.util.List;

public class BoxStorageFolder extends AbstractFolder {

    private BoxSession session;
    private BoxFolder folder;
    private BoxApiFolder folderApi;
    /**
     * Children from the last listing; getFolders and getFiles treat an empty list as not yet
     * loaded.
     */
    private List<BoxStorageFolder> folders = new LinkedList();
    private List<BoxStorageFile> files = new LinkedList<>();

    public BoxStorageFolder(Context context) {
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    public BoxStorageFolder(Context context, String id, String name) {
        super(id, name);
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    public BoxStorageFolder(BoxSession session) {
        setSession(session);
    }

    public BoxStorageFolder(BoxSession session, String id, String name) {
        super(id, name);
        setSession(session);
    }

    public BoxStorageFolder(BoxStorageFolder parent) {
        super();
        setParent(parent);
        setSession(parent.getSession());
    }

    public BoxSession getSession() {
        return session;
    }

    /**
     * A null session is ignored, keeping any session and API set before.
     */
    private void setSession(BoxSession session) {
        if (session != null) {
            this.session = session;
            this.folderApi = new BoxApiFolder(session);
        }
    }

    @Override
    public BoxStorageFolder getParent() {
        return (BoxStorageFolder) super.getParent();
    }

    /**
     * Resolves the reference first, so it throws RuntimeException when the path is not "/" and no
     * ID is set.
     */
    public BoxFolder getBoxFolder() {
        setupBoxFolder();
        return folder;
    }

    public void setBoxFolder(BoxFolder folder) {
        this.folder = folder;
    }

    /**
     * Must come before updateListing on a refresh, because updateListing appends and would
     * otherwise add duplicates.
     */
    public synchronized void clearListing() {
        folders.clear();
        files.clear();
    }

    /**
     * Fetches the folder's items and appends one child per folder or file, with ID, name and
     * metadata: owner and creator names, created_at and last_modified as epoch milliseconds from
     * Date.getTime(), and size. Errors are logged and not rethrown, so after a failure the
     * children added before it stay in the lists.
     */
    public synchronized void updateListing() {
        try {
            setupBoxFolder();
            for (BoxItem item : folderApi.getItemsRequest(folder.getId()).send()) {
                Metadata metadata = new Metadata();
                AbstractStorageItem obj;
                if (item instanceof BoxFolder) {
                    obj = new BoxStorageFolder(this.session);
                    // Children are added before their fields are set, so an exception later in the
                    // same iteration leaves a partly filled entry behind.
                    folders.add((BoxStorageFolder)obj);
                } else if (item instanceof BoxFile) {
                    obj = new BoxStorageFile(this.session);
                    files.add((BoxStorageFile)obj);
                } else {
                    // Entries that are neither a folder nor a file are skipped.
                    continue;
                }

                obj.setParent(this);
                obj.setId(item.getId());
                obj.setName(item.getName());

                if (item.getOwnedBy() != null) {
                    metadata.add("owner", item.getOwnedBy().getName());
                }
                if (item.getCreatedBy() != null) {
                    metadata.add("creator", item.getCreatedBy().getName());
                }

                if (item.getCreatedAt() != null) {
                    metadata.add("created_at", item.getCreatedAt().getTime());
                }
                if (item.getModifiedAt() != null) {
                    metadata.add("last_modified", item.getModifiedAt().getTime());
                }
                if (item.getSize() != null) {
                    metadata.add("size", item.getSize().longValue());
                }
                obj.setMetadata(metadata);
            }
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Failed to list folder.", e);
        }
    }

    /**
     * Only builds a reference and sends no request; an ID that does not exist on Box shows up only
     * when a request is sent.
     */
    private void setupBoxFolder() {
        if (folder == null) {
            if ("/".equals(getPath())) {
                // The root path uses Box's fixed root folder ID "0", even when no ID is set.
                folder = BoxFolder.createFromId("0");
            } else {
                String id = getId();
                if (TextUtil.isEmpty(id)) {
                    throw new RuntimeException("Folder ID is not set.");
                }
                folder = BoxFolder.createFromId(id);
            }
        }

    }

    @Override
    public List<? extends AbstractFolder> getFolders() {
        // An empty list reloads both lists, so a folder with files but no subfolders is fetched
        // again on each call.
        if (folders.isEmpty()) {
            clearListing();
            updateListing();
        }
        return folders;
    }

    @Override
    public List<? extends AbstractFile> getFiles() {
        if (files.isEmpty()) {
            clearListing();
            updateListing();
        }
        return files;
    }

    @Override
    public boolean delete() {
        try {
            setupBoxFolder();
            // Deletes by the stored ID without recursion; if Box rejects the request, the
            // exception is logged and false returned.
            folderApi.getDeleteRequest(getId()).setRecursive(false).send();
            return true;
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Failed to delete.", e);
            return false;
        }
    }

    @Override
    public boolean create() {
        // A resolved reference counts as an existing folder, and true is returned without any
        // request; a failure here (no ID, not root) is ignored so creation can go on.
        try {
            setupBoxFolder();
        } catch (Exception e) {
        }
        if (folder != null) return true;

        String path = getPath();
        // Thrown outside the try, so an empty path reaches the caller as an exception instead of
        // returning false.
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("Cannot create folder without path.");
        }
        Log.d(LogUtil.getTag(), "Has path: " + path);
        try {
            // For path "/a/b" the split gives "", "a" and "b", and the name defaults to "b".
            // Without a parent ID, the loop skips "", creates or reuses "a" under root "0", then
            // "b" under the ID of "a".
            String[] segments = path.split("/");
            String currentName = getName();
            if (currentName == null) {
                currentName = segments[segments.length-1];
                setName(currentName);
            }
            Log.d(LogUtil.getTag(), "Has name: " + currentName);

            // A parent with a known ID lets the folder be made in one request under it; otherwise
            // the whole path is walked from the root.
            if (getParent() != null && getParent().getId() != null) {
                Log.d(LogUtil.getTag(), "Creating folder from parent folder ID=" + getParent().getId() + " and name=" + currentName);
                folder = tryCreate(getParent().getId(), currentName);
            } else {
                Log.d(LogUtil.getTag(), "Creating folder from path.");
                // Walk the path from the root, creating or reusing each segment.
                BoxFolder currentFolder = BoxFolder.createFromId("0");
                for (String entry : segments) {
                    entry = entry.trim();
                    if (TextUtils.isEmpty(entry)) continue;
                    if ("/".equals(entry)) continue;
                    Log.d(LogUtil.getTag(), "Creating folder under current ID=" + currentFolder.getId() + " with name=" + entry);
                    currentFolder = tryCreate(currentFolder.getId(), entry);
                    Log.d(LogUtil.getTag(), "Created folder ID=" + currentFolder.getId());
                }
                folder = currentFolder;
            }
            if (folder != null) {
                // Stores the Box ID, so later calls resolve this folder by ID.
                setId(folder.getId());
                return true;
            }
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Failed to create.", e);
        }
        return false;
    }

    /**
     * Sends one create request. On HTTP 409, if the first conflict is a folder, it returns a
     * reference to that existing folder, so repeating a create with the same names succeeds. Any
     * other failure is logged and rethrown.
     */
    private BoxFolder tryCreate(String parentId, String name) throws BoxException {
        try {
            return folderApi.getCreateRequest(parentId, name).send();
        } catch (BoxException e) {
            // Get the conflict error response code and extract the folder id pointing to the conflicting folder from the response.
            if (e.getResponseCode() == 409) {
                Log.d(LogUtil.getTag(), "Item name already exists.");
                BoxEntity conflict = ListUtil.firstOf(e.getAsBoxError().getContextInfo().getConflicts());
                if (conflict != null && "folder".equals(conflict.getType())) {
                    Log.d(LogUtil.getTag(), "Item in conflict is a folder. Use it.");
                    // Use the existing folder rather than creating a new one.
                    return BoxFolder.createFromId(conflict.getId());
                } else {
                    Log.d(LogUtil.getTag(), "Item in conflict is not a folder or is null.");
                }
            }

            Log.w(LogUtil.getTag(), "Failed to create folder " + name, e);
            throw e;
        }
    }

}
