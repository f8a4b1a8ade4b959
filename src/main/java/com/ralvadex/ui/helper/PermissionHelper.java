/*
 * Asks only for the runtime permissions not yet granted, under a fixed request code, and reports
 * the granted ones back through a callback. require returns true when nothing needs asking.
 * Otherwise the caller waits for the activity to forward the result to onRequestPermissionsResult,
 * which handles code 2000 only.
 */
package com.ralvadex.ui.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvadex.compat.function.Consumer;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * With no permissions given, or all of them already granted, returns true without asking.
     */
    public static boolean require(Activity context, String... permissions){
        List<String> toRequest = new ArrayList<>();
        for(String p: permissions) {
            if ((ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)) {
                toRequest.add(p);
            }
        }

        if (toRequest.isEmpty()){
            return true;
        }

        Log.d(LogUtil.getTag(), "Requesting permissions: " + JsonUtil.toJsonString(toRequest));

        ActivityCompat.requestPermissions(context,
                toRequest.toArray(new String[toRequest.size()]),
                2000);
        return false;
    }

    public static boolean onRequestPermissionsResult(Activity context, int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults,
                                                  Consumer<String> onPermissionGranted) {
        if(requestCode != 2000){
            return false;
        }

        // Results line up by index with permissions. An empty array, as on a cancelled request,
        // calls nothing but still returns true.
        for(int i=0; i<grantResults.length; i++){
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted.accept(permissions[i]);
            } else {
                Log.d(LogUtil.getTag(), "permission denied: " + permissions[i]);
            }
        }
        return true;
    }
}
