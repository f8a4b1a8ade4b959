/*
 * Looks up a stored ResourceKey for a resource type and id, optionally narrowed by key id, through
 * QueryHelper.list with offset 0 and limit 1, so at most one row is read. With expiry checking on,
 * a key is returned only if its expiry lies strictly after one hour from now, and a missing expiry
 * date counts as expired.
 */
package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.util.DateUtil;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.ResourceType;

import java.util.Date;

public class ResourceKeys extends QueryHelper {

    public static ResourceKey getKey(Context context, ResourceType resourceType,
            String resourceId, String keyId, boolean checkExpiry) {
        ResourceKey key;
        if (keyId == null) {
            key = ListUtil.firstOf(list(context, ResourceKey.class, 0, 1,
                            resourceType.toString(), resourceId));
        } else {
            key = ListUtil.firstOf(list(context, ResourceKey.class, 0, 1,
                            resourceType.toString(), resourceId, keyId));
        }

        if (key == null || !checkExpiry) {
            return key;
        }

        // a key must stay valid for at least another hour to be usable
        Date expiresAt = key.expiresAt.asDate();
        Date now = DateUtil.hoursFromNow(1L);
        // Example: a key expiring in 90 minutes is returned, while one expiring in 30 minutes
        // yields null.
        if (expiresAt == null || !expiresAt.after(now)) {
            Log.i(LogUtil.getTag(), "Key expired.");
            return null;
        }

        Log.i(LogUtil.getTag(), "Has usable key for resource " + resourceType
                + " id: " + resourceId);
        return key;
    }
}
