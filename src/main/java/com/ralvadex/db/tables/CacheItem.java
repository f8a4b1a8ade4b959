/*
 * Models one cached entry: a key, the owning username, whether the data refers to a file, the data
 * string, a time value and a stale flag. key is the only field marked as a query key, and hashKey
 * turns a resource URL into a fixed-length hex digest. List queries sort by time, largest first.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.crypto.Hash;
import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CacheItem extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "cache_item";

    public static final String COL_KEY = "key";
    public static final String COL_USERNAME = "username";
    public static final String COL_IS_FILE = "is_file";
    public static final String COL_DATA = "data";
    public static final String COL_TIME = "time";
    public static final String COL_STALE = "stale";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    @QueryKey
    public final StringProperty key = newStringProperty(COL_KEY);

    public final StringProperty username = newStringProperty(COL_USERNAME);

    public final BooleanProperty isFile = newBooleanProperty(COL_IS_FILE);

    public final StringProperty data = newStringProperty(COL_DATA);

    public final LongProperty time = newLongProperty(COL_TIME);

    public final BooleanProperty stale = newBooleanProperty(COL_STALE);

    public CacheItem() {
        init();
    }

    /**
     * Field initializers run first, so every property exists before these set calls; init comes
     * last, as in the empty constructor.
     */
    public CacheItem(long id, String key, String username, Boolean isFile, String data,
            long time, Boolean stale) {
        this.id.set(id);
        this.key.set(key);
        this.username.set(username);
        this.isFile.set(isFile);
        this.data.set(data);
        this.time.set(time);
        this.stale.set(stale);
        init();
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    public static String hashKey(String resourceUrl) {
        // SHA-256 over the URL's bytes in the platform default charset, rendered as hex; equal
        // URLs always give the same key, and a null URL throws NullPointerException.
        return Hash.sha256().putBytes(resourceUrl.getBytes()).hash().asHex();
    }

    @Override
    public String getDefaultSortOrder() {
        // Built from the property's own column name, so QueryHelper.list returns the entry with
        // the largest time first.
        return time.name() + " desc";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
