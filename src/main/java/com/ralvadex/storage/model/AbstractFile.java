package com.ralvadex.storage.model;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file held by a cloud storage provider. Each operation reports success as true and failure as
 * false rather than throwing.
 */
public abstract class AbstractFile extends AbstractStorageItem {

    public AbstractFile() {
    }

    public AbstractFile(String id, String name) {
        super(id, name);
    }

    /**
     * Writes the file's content to outputStream, which stays open.
     */
    public abstract boolean download(OutputStream outputStream);

    /**
     * Stores everything inputStream gives as the file's content, creating the file when it does
     * not exist yet.
     */
    public abstract boolean upload(InputStream inputStream);

    public abstract boolean delete();
}
