/*
 * Takes a photo with the camera app into a temp file and hands its URI to the activity.
 * chooseMedia checks camera permission, then startChooser creates a shareable temp file through
 * FileHelper. It turns the file into a content URI with the caller's FileProvider authority,
 * remembers that URI and launches the capture intent with it as the output target. When the
 * activity forwards its result, the remembered URI, not the returned intent, goes to a DataHandler
 * activity. The URI is held in static state, so every caller in the process shares it.
 */
package com.ralvadex.ui.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ralvadex.ui.DataHandler;
import com.ralvadex.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaHelper {

    /**
     * Holds at most one entry, the destination of the latest capture; it is cleared before each
     * add but not after a result.
     */
    private static final List<Uri> tempFiles = new ArrayList<>(3);

    /**
     * Returns true in every case, whether it asked for permission or tried to launch the camera.
     */
    public static boolean chooseMedia(Activity context, String fileProviderName) {
        Log.d(LogUtil.getTag(), "Choosing media from: " + context.getClass());
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(LogUtil.getTag(), "Requesting permission for camera.");
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.CAMERA},
                    2);
        } else {
            Log.d(LogUtil.getTag(), "Already has permission for camera.");
            startChooser(context, fileProviderName);
        }
        return true;
    }

    private static boolean startChooser(Activity context, String fileProviderName) {
        final File destFile = FileHelper.createTempFile(context, "img", "jpg", true);
        if (destFile == null) {
            Log.w(LogUtil.getTag(), "Unable to create temp file.");
            return false;
        }

        // fileProviderName must be a FileProvider authority whose paths cover the shareable temp
        // directory, or getUriForFile throws.
        final Uri destUri = FileProvider.getUriForFile(context, fileProviderName, destFile);
        if(tempFiles.size() > 0){
            tempFiles.clear();
        }
        tempFiles.add(0, destUri);

        Log.d(LogUtil.getTag(), "Start media chooser with destination: " + destUri);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo to this URI, so the result handler reads the stored URI
        // instead of the returned data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);

        try {
            context.startActivityForResult(intent, 401);
            return true;
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 401:
                Log.d(LogUtil.getTag(), "Has media chooser result. Code=" + resultCode);
                if(resultCode == Activity.RESULT_CANCELED){
                    Log.d(LogUtil.getTag(), "Cancelled.");
                    return false;
                } else if(resultCode != Activity.RESULT_OK){
                    Log.d(LogUtil.getTag(), "Unknown result code: " + resultCode);
                    return false;
                }

                // Empty when startChooser never stored a URI in this process; the result then
                // cannot be delivered.
                if (tempFiles.isEmpty()) {
                    Log.d(LogUtil.getTag(), "No temp file URI");
                    return false;
                }

                if (data != null){
                    Log.d(LogUtil.getTag(), "Has action: " + data.getAction());
                    Log.d(LogUtil.getTag(), "Has data: " + data.getData());
                } else {
                    Log.d(LogUtil.getTag(), "No data intent");
                }

                if(ctx instanceof DataHandler){
                    try{
                        Uri imageUri = tempFiles.get(0);
                        ((DataHandler) ctx).onDataReceived(imageUri);
                    } catch(Exception ex){
                        Log.w(LogUtil.getTag(), "Failed to handle file uri.", ex);
                    }
                }

                return true;
        }
        // Other request codes return false. Code 401 returns true once a URI is available, even if
        // the activity is not a DataHandler.
        return false;
    }

    public static boolean onRequestPermissionsResult(Activity context, int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, String fileProviderName) {
        // For code 2, a granted first result returns startChooser's outcome; a denial or any other
        // code returns true.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return startChooser(context, fileProviderName);
                } else {
                    Log.d(LogUtil.getTag(),"permission denied, do nothing");
                }
                break;
            }
        }
        return true;
    }
}
