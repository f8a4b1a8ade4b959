/*
 * Describes one file row per user in the cloak_file table, looked up by user and then path. Table
 * creation, conversion to content values and cursor reads all come from DbModel; this class only
 * declares column names and typed properties. None of the properties is marked secure, so every
 * value is stored unencrypted.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class CloakFile extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "cloak_file";

    public static final String COL_USER = "user";

    public static final String COL_PATH = "path";

    public static final String COL_OWNER = "owner";

    public static final String COL_IS_CLOAK_FILE = "is_cloak_file";

    public static final String COL_DOCUMENT_ID = "document_id";

    public static final String COL_SIZE = "size";

    public static final String COL_ORIG_NAME = "orig_name";

    public static final String COL_CREATED_AT = "created_at";

    public static final String COL_RECIPIENTS = "recipients";

    public static final String COL_PREVIEW = "preview";

    public static final String COL_FILE_ID = "file_id";

    public static final String COL_SHARED_LINK = "shared_link";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    /**
     * Default index 0 makes user the first argument to getQuerySelection and path the second.
     * Passing both gives "user = ? and path = ?".
     */
    @QueryKey
    public final StringProperty user = newStringProperty(COL_USER);

    @QueryKey(1)
    public final StringProperty path = newStringProperty(COL_PATH);

    public final StringProperty owner = newStringProperty(COL_OWNER);

    public final BooleanProperty isCloakFile = newBooleanProperty(COL_IS_CLOAK_FILE);

    public final StringProperty documentId = newStringProperty(COL_DOCUMENT_ID);

    public final LongProperty size = newLongProperty(COL_SIZE);

    public final StringProperty originalName = newStringProperty(COL_ORIG_NAME);

    public final TimestampProperty createdAt = newTimestampProperty(COL_CREATED_AT);

    public final StringSetProperty recipients = newStringSetProperty(COL_RECIPIENTS);

    public final StringProperty preview = newStringProperty(COL_PREVIEW);

    public final StringProperty fileId = newStringProperty(COL_FILE_ID);

    public final StringProperty sharedLink = newStringProperty(COL_SHARED_LINK);

    /**
     * init scans the QueryKey fields. Without it no key properties exist, and getQuerySelection
     * returns a null selection.
     */
    public CloakFile() { init(); }

    @Override
    public Uri getUri() { return URI; }

    @Override
    public String getDefaultSortOrder() {
        // Newest files first, ordered by created_at.
        return COL_CREATED_AT + " desc";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
