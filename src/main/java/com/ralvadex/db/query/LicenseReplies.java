/*
 * License reply queries and bulk updates. Most reads and both flag updates share getSolIdCriteria,
 * which selects a solicitation's replies that are not hidden, newest sent first. hide and
 * markAsRead load that set, change a flag on every row, save the rows back, and report success
 * only when the saved count covers the list. saveList applies the same success rule to any list of
 * replies.
 */
package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.List;

public class LicenseReplies extends QueryHelper {

    public static LicenseReply find(Context ctx, long id) {
        return find(ctx, LicenseReply.class, id);
    }

    public static List<LicenseReply> listByResource(Context ctx, String resourceId) {
        return list(ctx, LicenseReply.class, resourceId);
    }

    private static QueryCriteria getSolIdCriteria(String solId) {
        QueryCriteria qc = new QueryCriteria();
        qc.setSelection("solicitation_id = ? AND (hidden IS NULL OR hidden != ? )");
        // hidden is compared with the stored form of true from DbModel.getMappedValue. Rows whose
        // hidden column is null count as visible.
        qc.setArgs(new String[] {solId, String.valueOf(DbModel.getMappedValue(true))});
        qc.setOrderBy("sent_at");
        qc.setAscending(false);
        return qc;
    }

    public static List<LicenseReply> listBySolicitationId(Context ctx, String solicitationId) {
        Log.d(LogUtil.getTag(), "listing license replies: " + solicitationId);
        QueryCriteria qc = getSolIdCriteria(solicitationId);
        return query(ctx, LicenseReply.class, qc);
    }

    public static Optional<LicenseReply> findBySolicitationId(Context ctx, String solicitationId) {
        QueryCriteria qc = getSolIdCriteria(solicitationId);
        // Given the newest-first order, this returns the most recent visible reply.
        qc.setLimit(1);
        return ListUtil.first(query(ctx, LicenseReply.class, qc));
    }

    public static Optional<LicenseReply> find(Context ctx, String replyId) {
        // Unlike the solicitation-based lookups, this one does not exclude hidden replies.
        QueryCriteria qc = new QueryCriteria();
        qc.setSelection("reply_id = ? ");
        qc.setArgs(new String[] {replyId});
        qc.setOrderBy("sent_at");
        qc.setAscending(false);
        qc.setLimit(1);
        return ListUtil.first(query(ctx, LicenseReply.class, qc));
    }

    public static boolean hide(Context ctx, String solicitationId) {
        // An empty id is rejected before any query and reported as failure.
        if (TextUtil.isEmpty(solicitationId)) {
            Log.w(LogUtil.getTag(), "Solicitations id cannot be empty.");
            return false;
        }
        List<LicenseReply> dbEntries = query(ctx, LicenseReply.class, getSolIdCriteria(solicitationId));
        // Null means the query failed. An empty list means there is nothing to hide, which counts
        // as success.
        if (dbEntries == null) {
            Log.w(LogUtil.getTag(), "Failed to query license reply.");
            return false;
        }
        if (dbEntries.isEmpty()) {
            return true;
        }

        // Every row is marked in memory first, and all rows are written by one save call.
        for (LicenseReply l : dbEntries) {
            l.hidden.set(true);
        }
        int updated = save(ctx, dbEntries);
        // Success requires the saved count to reach the list size. Example: 3 replies with save
        // returning 2 gives false.
        return (updated >= dbEntries.size());
    }
    public static boolean markAsRead(Context ctx, String solicitationId) {
        Log.d(LogUtil.getTag(), "In markAsRead ctx "  + ctx);

        Log.d(LogUtil.getTag(), "In markAsRead solicitationId "  + solicitationId);
        if (TextUtil.isEmpty(solicitationId)) {
            Log.w(LogUtil.getTag(), "Solicitations id cannot be empty.");
            return false;
        }
        // Hidden replies are excluded by the criteria, so their unread flag is left unchanged.
        List<LicenseReply> dbEntries = query(ctx, LicenseReply.class, getSolIdCriteria(solicitationId));
        Log.d(LogUtil.getTag(), "In markAsRead list count "  + (dbEntries == null ? null : dbEntries.size()));

        if (dbEntries == null) {
            Log.w(LogUtil.getTag(), "Failed to query license reply.");
            return false;
        }
        if (dbEntries.isEmpty() || dbEntries.size() == 0) {
            return true;
        }

        for (LicenseReply l : dbEntries) {
            l.unread.set(false);
        }
        Log.d(LogUtil.getTag(), "In markAsRead bf save");

        // All rows loaded above are written back in a single save, and the count is checked like
        // in hide.
        int updated = save(ctx, dbEntries);
        return (updated >= dbEntries.size());
    }

    public static int deleteAll(Context ctx) {
        return deleteAll(ctx, new LicenseReply());
    }

    public static boolean saveList(Context ctx, List<LicenseReply> replies) {
        // Null input is a failure. Empty input is a trivial success that never touches the
        // database.
        if (replies == null) {
            return false;
        }
        if (replies.isEmpty()) {
            return true;
        }
        int updated = save(ctx, replies);
        return (updated >= replies.size());
    }
}
