/*
 * License solicitation queries and bulk flag updates, parallel to the reply queries.
 * getSolIdCriteria selects a solicitation id's rows that are not hidden, newest sent first. hide
 * and markAsRead update every such row and succeed only when the saved count reaches the list
 * size. find keeps that ordering but drops the hidden filter.
 */
package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.List;

public class LicenseSolicitations extends QueryHelper {

    public static LicenseSolicitation find(Context ctx, long id) {
        return find(ctx, LicenseSolicitation.class, id);
    }

    public static List<LicenseSolicitation> listByResource(Context ctx, String resourceId) {
        return list(ctx, LicenseSolicitation.class, resourceId);
    }

    private static QueryCriteria getSolIdCriteria(String solId) {
        QueryCriteria qc = new QueryCriteria();
        qc.setSelection("solicitation_id = ? AND (hidden IS NULL OR hidden != ? )");
        // The second argument is the stored form of true, so rows whose hidden column is null or
        // false both pass.
        qc.setArgs(new String[] {solId, String.valueOf(DbModel.getMappedValue(true))});
        qc.setOrderBy("sent_at");
        qc.setAscending(false);
        return qc;
    }

    public static Optional<LicenseSolicitation> find(Context ctx, String solicitationId) {
        // Built from the shared criteria only to keep its sent_at descending order. The selection
        // and args are replaced just below.
        QueryCriteria qc = getSolIdCriteria(solicitationId);
        // Newest solicitation with this id, hidden ones too (as LicenseReplies.find), so a refresh
        // updates a hidden row instead of storing it again as a new visible one.
        qc.setSelection("solicitation_id = ?");
        qc.setArgs(new String[] {solicitationId});
        // A single row: the newest by sent_at.
        qc.setLimit(1);
        return ListUtil.first(query(ctx, LicenseSolicitation.class, qc));
    }

    public static boolean hide(Context ctx, String solicitationId) {
        // An empty id fails before any query is made.
        if (TextUtil.isEmpty(solicitationId)) {
            Log.w(LogUtil.getTag(), "Solicitations id cannot be empty.");
            return false;
        }
        // Only visible rows are loaded, so solicitations that are already hidden are left alone.
        List<LicenseSolicitation> dbEntries = query(ctx, LicenseSolicitation.class, getSolIdCriteria(solicitationId));
        if (dbEntries == null) {
            Log.w(LogUtil.getTag(), "Failed to query license solicitations.");
            return false;
        }
        // Having no visible rows to hide counts as success.
        if (dbEntries.isEmpty()) {
            return true;
        }

        // Flags are set in memory and persisted together by the single save that follows.
        for (LicenseSolicitation l : dbEntries) {
            Log.d(LogUtil.getTag(), "hiding solicitation s: " + l.solicitationId);
            l.hidden.set(true);
        }
        int updated = save(ctx, dbEntries);
        // Example: 4 rows loaded and save reporting 4 gives true. Save reporting 3 gives false.
        return (updated >= dbEntries.size());
    }

    public static boolean markAsRead(Context ctx, String solicitationId) {
        if (TextUtil.isEmpty(solicitationId)) {
            Log.w(LogUtil.getTag(), "Solicitations id cannot be empty.");
            return false;
        }
        // Hidden solicitations are not loaded, so their unread flag is not changed.
        List<LicenseSolicitation> dbEntries = query(ctx, LicenseSolicitation.class, getSolIdCriteria(solicitationId));
        if (dbEntries == null) {
            Log.w(LogUtil.getTag(), "Failed to query license solicitations.");
            return false;
        }
        if (dbEntries.isEmpty()) {
            return true;
        }

        for (LicenseSolicitation l : dbEntries) {
            l.unread.set(false);
        }
        int updated = save(ctx, dbEntries);
        return (updated >= dbEntries.size());
    }

    public static int deleteAll(Context ctx) {
        return deleteAll(ctx, new LicenseSolicitation());
    }

    public static boolean saveList(Context ctx, List<LicenseSolicitation> solicitations) {
        // Null fails. An empty list succeeds without a save.
        if (solicitations == null) {
            return false;
        }
        if (solicitations.isEmpty()) {
            return true;
        }
        int updated = save(ctx, solicitations);
        return (updated >= solicitations.size());
    }
}
