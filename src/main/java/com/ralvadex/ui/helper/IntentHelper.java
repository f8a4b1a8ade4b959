package com.ralvadex.ui.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.util.LogUtil;

/**
 * Checks for and starts other apps' activities.
 */
public class IntentHelper {

    /**
     * True when some installed activity handles the action.
     */
    public static boolean isActivityAvailable(Context context, String action) {
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();
    }

    /**
     * Opens the store listing of the package through the market: scheme. Without a store app
     * this only logs.
     */
    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LogUtil.getTag(), "No store app to open " + packageName, e);
        }
    }
}
