/*
 * License entity queries: by local row id, by license id as an Optional of the first match, by
 * resource, and by resource combined with a recipient or a creator. Each string lookup builds a
 * QueryCriteria with bound arguments and sets no ordering.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.tables.LicenseEntity;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class Licenses extends QueryHelper {

    public static LicenseEntity find(Context ctx, long id) {
        return find(ctx, LicenseEntity.class, id);
    }

    public static Optional<LicenseEntity> find(Context ctx, String licenseId) {
        QueryCriteria qc = new QueryCriteria();
        qc.setSelection("license_id = ?");
        qc.setArgs(new String[] {licenseId});
        // No order or limit is set, so if several rows share the license id, the first one
        // returned is used.
        return ListUtil.first(query(ctx, LicenseEntity.class, qc));
    }

    public static List<LicenseEntity> listByResource(Context ctx, String resourceId) {
        return list(ctx, LicenseEntity.class, resourceId);
    }

    public static List<LicenseEntity> listByResourceRecipient(Context ctx, String resourceId,
                                                              String recipient) {
        QueryCriteria qc = new QueryCriteria();
        // Exact match on both the resource and the recipient columns, passed as bound arguments.
        qc.setSelection("resource_id = ? AND recipient = ? ");
        qc.setArgs(new String[] {resourceId, recipient});
        return query(ctx, LicenseEntity.class, qc);
    }

    public static List<LicenseEntity> listByResourceCreator(Context ctx, String resourceId,
                                                              String creator) {
        QueryCriteria qc = new QueryCriteria();
        // Same shape as the recipient query, but filtered on the creator column.
        qc.setSelection("resource_id = ? AND creator = ? ");
        qc.setArgs(new String[] {resourceId, creator});
        return query(ctx, LicenseEntity.class, qc);
    }

    public static int deleteAll(Context ctx) {
        // Removes every license row and returns the result of QueryHelper.deleteAll.
        return deleteAll(ctx, new LicenseEntity());
    }
}
