/*
 * Queries for file metadata and file access keys. Metadata is fetched by local row id, by a string
 * that matches either the local or the file id, or listed newest first. Access keys are listed per
 * file and then filtered through validAccessKeyPredicate to keep unexpired ones. A null list from
 * a failed query is passed through as null.
 */
package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.Predicate;

import java.util.List;

import javax.validation.constraints.NotNull;

public class Files extends QueryHelper {

    public static FileMetadata find(Context ctx, long id) {
        return find(ctx, FileMetadata.class, id);
    }

    public static FileMetadata find(Context ctx, String fileId) {
        QueryCriteria qc = new QueryCriteria();
        // One string is tested against both columns, so callers can pass either kind of id. If
        // both match different rows, the first returned wins.
        qc.setSelection("local_id = ? OR file_id = ? ");
        qc.setArgs(new String[]{fileId, fileId});
        return ListUtil.firstOf(query(ctx, FileMetadata.class, qc));
    }

    public static List<FileMetadata> list(Context ctx) {
        QueryCriteria qc = new QueryCriteria();
        qc.setOrderBy("created_at");
        qc.setAscending(false);
        return query(ctx, FileMetadata.class, qc);
    }

    public static FileAccessKey findAccessKey(Context ctx, @NotNull String fileId, @NotNull String keyId) {
        return ListUtil.firstOf(list(ctx, FileAccessKey.class, fileId, keyId));
    }

    public static List<FileAccessKey> listAccessKeys(Context ctx, String fileId) {
        final List<FileAccessKey> ret = list(ctx, FileAccessKey.class, fileId);
        // Null marks a failed query, which is different from an empty list. It is logged and
        // returned unchanged for callers to check.
        if (ret == null) {
            Log.w(LogUtil.getTag(), "Failed to list access keys.");
        }
        return ret;
    }

    // A key is valid when it has no expiry (<= 0) or expires in the future.
    public static Predicate<FileAccessKey> validAccessKeyPredicate() {
        // now is captured once when the predicate is built, so every key in one filtering pass is
        // judged against the same instant.
        final long now = System.currentTimeMillis();
        return new Predicate<FileAccessKey>() {
            @Override
            public boolean of(FileAccessKey key) {
                // An unset expiry reads as 0 and counts as never expiring. Example: with now at
                // 5,000, expiresAt 4,000 is rejected and 6,000 is kept.
                long expiresAt = key.expiresAt.orElse(0L);
                return expiresAt <= 0 || expiresAt > now;
            }
        };
    }

    public static List<FileAccessKey> listValidAccessKeys(Context ctx, String fileId) {
        final List<FileAccessKey> ret = listAccessKeys(ctx, fileId);
        // Passes the query failure on as null rather than as an empty list.
        if (ret == null) {
            return null;
        }
        Log.d(LogUtil.getTag(), "Keys size: " + ret.size());
        return ListUtil.filter(ret, validAccessKeyPredicate());
    }

    public static FileAccessKey findValidKey(Context ctx, String fileId) {
        final List<FileAccessKey> ret = listAccessKeys(ctx, fileId);
        if (ret == null) {
            return null;
        }
        Log.d(LogUtil.getTag(), "Keys size: " + ret.size());
        // Uses the same validity rule as listValidAccessKeys but returns only the first valid key
        // in query order.
        return ListUtil.findFirst(ret, validAccessKeyPredicate());
    }
}
