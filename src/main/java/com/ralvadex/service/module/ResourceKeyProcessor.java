/*
 * Looks up a resource's key, preferring a locally stored one and falling back to the server only
 * for GROUP resources. doWork passes no key id and reports CLIENT_EXCEPTION when no key is found.
 * getGroupKey fetches all of a group's keys and upserts them. It then returns the key that the
 * server listed first.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.ResourceKeys;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.GetResourceKeyInput;
import com.ralvadex.service.model.GetResourceKeyOutput;
import com.ralvadex.cloak.utils.CollectionUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.key.GetGroupKeyRequest;
import com.ralvadex.ws.client.model.key.GetGroupKeyResponse;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;

import java.util.ArrayList;
import java.util.List;

public class ResourceKeyProcessor extends ServiceProcessor {
    public ResourceKeyProcessor(BaseService context) {
        super(context, GetResourceKeyInput.class, GetResourceKeyOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model inputModel, Model outputModel) {
        GetResourceKeyInput req = (GetResourceKeyInput) inputModel;
        GetResourceKeyOutput resp = (GetResourceKeyOutput) outputModel;

        Log.d(LogUtil.getTag(), "Retrieving key for resource " + req.resourceType.get()
                + " id: " + req.resourceId.get());

        // A null keyId is passed, so the lookup is not tied to one specific key id.
        ResourceKey key = getKey(getContext(), req.resourceType.get(), req.resourceId.get(), null);
        if (key == null) {
            Log.w(LogUtil.getTag(), "Unable to get resource key.");
            return LocalError.CLIENT_EXCEPTION;
        }

        resp.key.set(key);
        return ServiceError.OK;
    }

    public static ResourceKey getKey(Context context,
                               ResourceType type, String resourceId, String keyId) {
        // The local store is queried first, and the server is asked only when this lookup yields
        // null.
        ResourceKey key = ResourceKeys.getKey(context, type, resourceId, keyId, true);
        if (key == null) {
            Log.d(LogUtil.getTag(), "No usable key. Ask server.");
            // Only GROUP keys can be fetched from the server. Other types just log and return
            // null.
            if (type == ResourceType.GROUP) {
                // Get the current key from the server.
                key = getGroupKey(context, resourceId);
            } else {
                Log.w(LogUtil.getTag(), "Unhandled resource type: " + type);
            }
        }
        return key;
    }

    public static ResourceKey getGroupKey(Context context, String resourceId) {
        // An empty group id returns null without sending a request.
        if (TextUtil.isEmpty(resourceId)) {
            Log.w(LogUtil.getTag(), "Group ID cannot be empty.");
            return null;
        }

        GetGroupKeyRequest req = new GetGroupKeyRequest(context);
        req.groupId.set(resourceId);
        GetGroupKeyResponse resp = new GetGroupKeyResponse();
        ApiManager.getInstance(context).getClient().getResponse(req, resp);
        // A failed response, or an empty key list below, yields null and saves nothing.
        if (!resp.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to get resource key: " + resp.errorMessage);
            return null;
        }

        List<ResourceKeyInfo> infos = resp.keys.get();
        if (CollectionUtil.isEmpty(infos)) {
            Log.w(LogUtil.getTag(), "Empty key list returned by server.");
            return null;
        }

        List<ResourceKey> keys = new ArrayList<>(infos.size());
        for (ResourceKeyInfo info : infos) {
            // An existing row for the same key id is updated. Otherwise a new ResourceKey is built
            // from the info.
            ResourceKey key = ResourceKeys.getKey(
                    context, ResourceType.GROUP, resourceId, info.getKeyId(), false);
            if (key == null) {
                key = new ResourceKey(ResourceType.GROUP, resourceId, info);
            } else {
                key.withInfo(info);
            }
            // Inserting at index 0 reverses the server order. For example, infos [A, B, C] become
            // keys [C, B, A].
            keys.add(0, key);
        }

        int n = ResourceKeys.save(context, keys);
        Log.d(LogUtil.getTag(), "Saved " + n + "/" + keys.size() + " keys.");
        // A partial save counts as failure and returns null, even though some keys may already be
        // stored.
        if (n < keys.size()) {
            Log.w(LogUtil.getTag(), "Unable to save keys.");
            return null;
        }
        // The last element is the server's first entry, so for [A, B, C] this returns A.
        return keys.get(keys.size() - 1);
    }
}
