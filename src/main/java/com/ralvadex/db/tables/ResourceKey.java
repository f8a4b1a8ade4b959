/*
 * Stores one key for a resource in the resource_key table, addressed by resource type, resource id
 * and key id. The three-argument constructor sets the resource type and id, then withInfo copies
 * the key id, key type, data and expiry from a ResourceKeyInfo. isValid compares the stored expiry
 * with the clock, and the default sort lists keys with the latest expiry first.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.crypto.ResourceKeyType;
import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * Model for {@code resource_key} table.
 */
public class ResourceKey extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "resource_key";
    public static final String COL_RESOURCE_TYPE = "resource_type";
    public static final String COL_RESOURCE_ID = "resource_id";
    public static final String COL_KEY_ID = "key_id";
    public static final String COL_KEY_TYPE = "key_type";
    public static final String COL_DATA = "data";
    public static final String COL_EXPIRES_AT = "expires_at";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    /**
     * The indexes 0, 1 and 2 order resourceType, resourceId and keyId among this model's query key
     * columns.
     */
    @QueryKey(0)
    public final Property<ResourceType> resourceType = newProperty(COL_RESOURCE_TYPE, ResourceType.class).required();
    @QueryKey(1)
    public final StringProperty resourceId = (StringProperty) newStringProperty(COL_RESOURCE_ID).required();
    @QueryKey(2)
    public final UuidProperty keyId = (UuidProperty) newUuidProperty(COL_KEY_ID).required();
    public final Property<ResourceKeyType> keyType = newProperty(COL_KEY_TYPE, ResourceKeyType.class).required();
    /**
     * data is the only property here flagged with secure(true).
     */
    public final Base64Property data = (Base64Property) newBase64Property(COL_DATA).secure(true);
    public final TimestampProperty expiresAt = newTimestampProperty(COL_EXPIRES_AT);

    public ResourceKey() {
        init();
    }

    public ResourceKey(ResourceType resourceType, String resourceId, ResourceKeyInfo info) {
        init();
        this.resourceType.set(resourceType);
        this.resourceId.set(resourceId);
        withInfo(info);
    }

    /**
     * A null info leaves the model unchanged. The key type arrives as a string and is turned into
     * a ResourceKeyType through valueOf before it is stored.
     */
    public ResourceKey withInfo(ResourceKeyInfo info) {
        if (info == null) {
            return this;
        }
        this.keyId.set(info.getKeyId());
        this.keyType.set(ResourceKeyType.valueOf(info.getKeyType()));
        this.data.set(info.getData());
        this.expiresAt.set(info.getExpiresAt());
        return this;
    }

    /**
     * For example, at a current time of 1,000,000 ms the expiry must exceed 4,600,000 ms. An unset
     * expiry always makes the key invalid.
     */
    public boolean isValid() {
        Long expiresAt = this.expiresAt.get();
        // valid only if it does not expire within the next hour
        return expiresAt != null && expiresAt > System.currentTimeMillis() + 3600000L;
    }

    @Override
    public String getDefaultSortOrder() {
        return expiresAt.name() + " desc";
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
