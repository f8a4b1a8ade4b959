/*
 * Maps one row of the file_access_key table to typed properties and converts it to and from the
 * FileAccessKeyInfo web-service model. The properties are created as field initializers, so they
 * already exist when the constructor body calls init(). asInfo copies out fewer columns than
 * withInfo fills in, so fileId, localId, createdAt and createdBy are not carried back out.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.file.FileAccessKeyInfo;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * Represents a shared file access key
 *
 */
public class FileAccessKey extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "file_access_key";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public static final String COL_FILE_ID = "file_id";
    public static final String COL_KEY_ID = "key_id";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_CREATED_BY = "created_by";
    public static final String COL_EXPIRES_AT = "expires_at";
    public static final String COL_DATA = "data";
    public static final String COL_RESOURCE_TYPE = "resource_type";
    public static final String COL_RESOURCE_ID = "resource_id";
    public static final String COL_LOCAL_ID = "local_id";

    @QueryKey(0)
    public final UuidProperty fileId = newUuidProperty(COL_FILE_ID);
    
    @QueryKey(1)
	public final UuidProperty keyId = newUuidProperty(COL_KEY_ID);

    public final UuidProperty localId = newUuidProperty(COL_LOCAL_ID);

    public final StringProperty createdBy = newStringProperty(COL_CREATED_BY);
    public final TimestampProperty createdAt = newTimestampProperty(COL_CREATED_AT);
    public final TimestampProperty expiresAt = newTimestampProperty(COL_EXPIRES_AT);
    /**
     * The key data is flagged secure(true), and the cast gives back the Base64Property type that
     * the chained call returns more generally.
     */
    public final Base64Property data = (Base64Property) newBase64Property(COL_DATA).secure(true);
    
    public final Property<ResourceType> resourceType = newProperty(COL_RESOURCE_TYPE, ResourceType.class);
    public final StringProperty resourceId = newStringProperty(COL_RESOURCE_ID);

    public FileAccessKey() {
    	super();
    	init();
    }

   	public Uri getUri() {
        return URI;
    }	
    
    /**
     * Builds a new info object on each call. resourceType.get() must be non-null, or toString
     * throws a NullPointerException before anything is returned.
     */
    public FileAccessKeyInfo asInfo(){
    	final FileAccessKeyInfo info = new FileAccessKeyInfo();
    	info.setResourceType(resourceType.get().toString());
    	info.setResourceId(resourceId.get());
    	info.setData(data.get());
    	info.setExpiresAt(expiresAt.asDate());
    	info.setKeyId(keyId.get());
    	return info;
    }
    
    /**
     * Fills this row in place and returns it for chaining, and a null info changes nothing. If the
     * type text is null or matches no ResourceType constant, ResourceType.valueOf throws, and by
     * then resourceId has already been set.
     */
    public FileAccessKey withInfo(FileAccessKeyInfo info){
    	if(info == null){
    		return this;
    	}
    	resourceId.set(info.getResourceId());
    	resourceType.set(ResourceType.valueOf(info.getResourceType()));
    	data.set(info.getData());
    	expiresAt.set(info.getExpiresAt());
    	keyId.set(info.getKeyId());
    	fileId.set(info.getFileId());
    	createdAt.set(info.getCreatedAt());
    	createdBy.set(info.getCreatedBy());
    	return this;
    }
    
	@Override
	public String getDefaultSortOrder() {
		// Newest keys first, by creation time.
		return COL_CREATED_AT+" desc";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
