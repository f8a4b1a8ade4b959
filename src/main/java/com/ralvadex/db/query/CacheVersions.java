/*
 * Stores and reads a cached version number and the time it was written, keyed by query name, so
 * callers can tell whether a query's cached results exist and are still fresh. Lookups by name go
 * through QueryHelper.list and take the first match. setCacheVersion inserts or updates that row
 * and stamps cachedAt. isRecentlyCached compares the stamp against a freshness window.
 */
package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.compat.function.Function1;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.tables.CacheVersion;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;

public class CacheVersions extends QueryHelper {

    public static CacheVersion find(Context ctx, long id) {
        return find(ctx, CacheVersion.class, id);
    }

    public static Optional<CacheVersion> find(Context ctx, String queryName) {
        return ListUtil.first(list(ctx, CacheVersion.class, queryName));
    }

    /**
     * Read the cached version number for the query.
     * @param ctx current context
     * @param queryName query name
     * @return cached version, or -1 if there is no valid cached version yet.
     */
    public static long getCacheVersion(Context ctx, String queryName) {
        // A missing row and a row whose cachedVersion is unset both produce -1.
        return find(ctx, queryName)
                .map(new Function1<CacheVersion, Long>() {
                    @Override
                    public Long apply(CacheVersion model) {
                        return model.cachedVersion.orElse(-1L);
                    }
                })
                .orElse(-1L);
    }

    public static void setCacheVersion(Context ctx, String queryName, long cacheVersion) {
        // Reuses the existing row for this name when there is one, so a repeated call updates it
        // instead of inserting a second row.
        CacheVersion cv = find(ctx, queryName).orElse(new CacheVersion());
        cv.queryName.set(queryName);
        cv.cachedVersion.set(cacheVersion);
        setCacheVersion(ctx, cv);
    }

    public static void setCacheVersion(Context ctx, CacheVersion cacheVersion) {
        // cachedAt is refreshed on every save, and isRecentlyCached measures freshness from it.
        cacheVersion.cachedAt.set(System.currentTimeMillis());
        save(ctx, cacheVersion);
    }

    public static boolean isRecentlyCached(Context ctx, String queryName) {
        return isRecentlyCached(ctx, queryName, 0);
    }

    public static boolean isRecentlyCached(Context ctx, String queryName, long cacheIntervalMillis) {
        // A zero or negative window falls back to 2000 ms. The two-argument overload relies on
        // this by passing 0.
        if (cacheIntervalMillis <= 0) {
            cacheIntervalMillis = 2000L;
        }
        CacheVersion cached = find(ctx, queryName).orElse(null);
        // Only a positive version counts as cached. An unset value (read as -1) or 0 is treated as
        // not cached.
        if (cached != null && cached.cachedVersion.orElse(-1L) > 0) {
            final long cachedAt = cached.cachedAt.orElse(0L);
            // Example: with cachedAt 10,000 and a 2,000 ms window, the cache is fresh while the
            // clock reads below 12,000.
            if (cachedAt + cacheIntervalMillis > System.currentTimeMillis()) {
                Log.d(LogUtil.getTag(), "Cache is still fresh for query: " + queryName);
                return true;
            }
        }
        return false;
    }
}
