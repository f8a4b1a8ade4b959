package com.ralvadex;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ServiceApi;

public class RalvaDexSDK {
    /**
     * Called from MainApplication.onCreate. The configuration is loaded first because the provider
     * authority is derived from its app id.
     */
    public static void init(Context context) {
        ServiceApi api = ServiceApi.load(context);
        // Authority is built from the configured app id, falling back to the package name
        String authority = "com.ralvadex.db." + api.appId.orElse(context.getPackageName());
        Log.d(LogUtil.getTag(), "Initializing base provider with authority: " + authority);
        BaseProvider.init(authority);
    }
}
