/*
 * Records, per query name, a cached version number and the time it was cached. queryName is the
 * query key and is declared with trim() and lower(); all three fields are marked required.
 * getDefaultSortOrder is not overridden, so list queries use whatever DbModel returns.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class CacheVersion extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "cache_version";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    @QueryKey(0)
    public final StringProperty queryName = (StringProperty) newStringProperty("query_name")
            .trim().lower().required();

    public final LongProperty cachedVersion = (LongProperty)
            newLongProperty("cached_version").required();

    public final TimestampProperty cachedAt = (TimestampProperty)
            newTimestampProperty("cached_at").required();

    public CacheVersion() {
        init();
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
