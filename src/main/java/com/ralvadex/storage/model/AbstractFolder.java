package com.ralvadex.storage.model;

import java.util.List;

/**
 * A folder held by a cloud storage provider. Each operation reports success as true and failure
 * as false rather than throwing.
 */
public abstract class AbstractFolder extends AbstractStorageItem {

    public AbstractFolder() {
    }

    public AbstractFolder(String id, String name) {
        super(id, name);
    }

    public abstract List<? extends AbstractFolder> getFolders();

    public abstract List<? extends AbstractFile> getFiles();

    public abstract boolean delete();

    /**
     * Makes the folder exist at the provider. A folder that already exists counts as created.
     */
    public abstract boolean create();
}
