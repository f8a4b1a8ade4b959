/*
 * Cloak file lookups by local row id, by user, or by user and path. The path lookup wraps the
 * first matching row in an Optional.
 */
package com.ralvadex.db.query;

import android.content.Context;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.util.ListUtil;

import java.util.List;

public class CloakFiles extends QueryHelper {

    public static CloakFile find(Context ctx, long id) {
        return find(ctx, CloakFile.class, id);
    }

    public static List<CloakFile> list(Context ctx, String user) {
        return list(ctx, CloakFile.class, user);
    }

    public static Optional<CloakFile> find(Context ctx, String user, String path) {
        return ListUtil.first(list(ctx, CloakFile.class, user, path));
    }
}
