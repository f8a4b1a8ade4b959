/*
 * Maps one row of the file_metadata table to typed properties and fills them from the FileInfo
 * web-service model. Every property is built in the constructor, and init() runs only after all
 * thirteen are assigned. The access key is a plain in-memory reference that callers set through
 * its getter and setter, and it is not created as a column property. withInfo leaves
 * uploadedSlices, lastError and isEncrypted untouched, so those keep whatever values were set
 * locally.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.file.FileInfo;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * Represents a single file and its metadata
 *
 */
public class FileMetadata extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "file_metadata";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public static final String COL_FILE_ID = "file_id";
    public static final String COL_LOCAL_ID = "local_id";
    public static final String COL_FILE_NAME = "name";
    public static final String COL_FILE_SIZE = "file_size";
    public static final String COL_NUM_SLICES = "num_slices";
    public static final String COL_STATUS = "status";
    public static final String COL_LAST_ERROR = "last_error";
    public static final String COL_IS_ENCRYPTED = "is_encrypted";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_CREATED_BY = "created_by";
    public static final String COL_LAST_SLICE_UPLOADED_AT = "last_slice_uploaded_at";
    public static final String COL_ORIGINAL_DIGEST = "original_digest";
    public static final String COL_UPLOADED_SLICES = "uploaded_slices";
    
    /**
     * fileId is the only query key for this table.
     */
    @QueryKey
	public final UuidProperty fileId;
	public final UuidProperty localId;
    public final StringProperty fileName;
    public final StringProperty status;
    public final LongProperty fileSize;
    public final LongProperty numSlices;
    public final TimestampProperty createdAt;
    public final StringProperty createdBy;
    public final TimestampProperty lastSliceUploadedAt;
    public final StringMapProperty originalDigest;
    public final StringSetProperty uploadedSlices;
    public final LongProperty lastError;
    public final BooleanProperty isEncrypted;
    
    /**
     * It is null until setAccessKey is called and is not filled by withInfo.
     */
    private FileAccessKey accessKey;

    public FileMetadata() {
    	super();
        fileId = newUuidProperty(COL_FILE_ID);
        localId = newUuidProperty(COL_LOCAL_ID);
        fileName = newStringProperty(COL_FILE_NAME);
        status = newStringProperty(COL_STATUS);
        fileSize = newLongProperty(COL_FILE_SIZE);
        numSlices = newLongProperty(COL_NUM_SLICES);
        createdAt = newTimestampProperty(COL_CREATED_AT);
        createdBy = newStringProperty(COL_CREATED_BY);
        lastSliceUploadedAt = newTimestampProperty(COL_LAST_SLICE_UPLOADED_AT);
        originalDigest = newStringMapProperty(COL_ORIGINAL_DIGEST);
        uploadedSlices = newStringSetProperty(COL_UPLOADED_SLICES);
        lastError = newLongProperty(COL_LAST_ERROR);
        isEncrypted = newBooleanProperty(COL_IS_ENCRYPTED);
        // This runs last, after all thirteen final properties are assigned, in the same order the
        // field-initializer tables reach init().
        init();
    }

	public FileAccessKey getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(final FileAccessKey accessKey) {
		this.accessKey = accessKey;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
   	public Uri getUri() {
        return URI;
    }

	/**
	 * Returns this for chaining, and a null info changes nothing.
	 */
	public FileMetadata withInfo(FileInfo info) {
		if (info == null) {
			return this;
		}
		
		fileId.set(info.getFileId());
		// This reads back the id just set, so a row filled from the server always has localId
		// equal to fileId.
		localId.set(fileId.get());
		
		fileName.set(info.getName());
		status.set(info.getStatus());
		fileSize.set(info.getFileSize());
		numSlices.set(info.getNumSlices());
		createdAt.set(info.getCreatedAt());
		createdBy.set(info.getCreatedBy());
		lastSliceUploadedAt.set(info.getLastSliceUploadedAt());
		originalDigest.set(info.getOriginalDigest());

		return this;
	}

	@Override
	public String getDefaultSortOrder() {
		// Newest files first, by creation time.
		return COL_CREATED_AT+" desc";
	}
}
