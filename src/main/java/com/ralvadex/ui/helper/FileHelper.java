/*
 * Manages scratch files in two app temp directories and runs a system file picker whose chosen URI
 * goes to the activity. When shareable and external storage is available, temp files live in a
 * per-package tmp folder under the app's external Downloads files dir; otherwise they live in tmp
 * under the internal files dir. getTempDir resolves and creates that folder for the other
 * temp-file methods. The activity must forward its permission and activity results to the two
 * static callbacks here, which match the request codes used when asking.
 */
package com.ralvadex.ui.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvadex.common.R;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.DataHandler;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.File;
import java.util.Locale;
import java.util.Random;

public class FileHelper {

    /**
     * Shared source of the random suffixes in temp file names.
     */
    private static Random random = new Random();

    /**
     * Returns a File path that does not exist yet; the file itself is not created here.
     */
    @Nullable
    public static File createTempFile(Context ctx, String namePrefix, String extension, boolean shareable) {
        final File tempDir = getTempDir(ctx, shareable);
        if (tempDir == null || !tempDir.exists()) {
            return null;
        }
        // For prefix "img" and extension "jpg" the template is tmp/img-<millis>-%1$d.jpg, and the
        // random long fills the placeholder; a negative long puts its minus sign after the dash.
        final String tmpFileNameTemplate = tempDir.getAbsolutePath() + "/" + namePrefix + "-" + System.currentTimeMillis() + "-%1$d." + extension;
        // Up to ten random names are tried; if all ten already exist, null is returned.
        for(int i=0; i<10; i++){
            final long rand = random.nextLong();
            final File f = new File(String.format(Locale.getDefault(), tmpFileNameTemplate, rand));
            if (!f.exists()) {
                return f;
            }
        }

        Log.w(LogUtil.getTag(), "Unable to get temp file.");
        return null;
    }

    private static File getTempDir(Context ctx, boolean shareable){
        String tmpLocPath = null;
        File tmpLocDir = null;
        if (shareable) {
            tmpLocDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (tmpLocDir != null) {
                String pkg = ctx.getApplicationContext().getPackageName();
                tmpLocPath = tmpLocDir.getAbsolutePath() + "/" + pkg + "/tmp";
            }
        }
        // Reached when not shareable or when getExternalFilesDir returned null, so shareable
        // callers fall back to internal storage.
        if (tmpLocDir == null) {
            tmpLocPath = ctx.getFilesDir().getAbsolutePath() + "/tmp";
        }
        final File tmpDir = new File(tmpLocPath);
        // An existing directory is reused; otherwise mkdirs must succeed, or null is returned.
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            Log.w(LogUtil.getTag(), "Unable to create temp dir.");
            return null;
        }

        Log.d(LogUtil.getTag(), "Creating temp file under: " + tmpLocPath);
        return tmpDir;
    }

    /**
     * Checks both temp directories, so the file is deleted from whichever one holds it.
     */
    public static void removeTempFile(Context ctx, Uri uri){
        removeTempFile(ctx, uri, true);
        removeTempFile(ctx, uri, false);
    }

    public static void removeTempFile(Context ctx, Uri uri, boolean shareable){
        if (uri == null || !TextUtil.equal(uri.getScheme(), "file")) {
            Log.d(LogUtil.getTag(), "Uri empty or not a file:// ");
            return;
        }

        final File tempDir = getTempDir(ctx, shareable);
        if (tempDir == null || !tempDir.exists()) {
            return;
        }

        final File upldFile = new File(uri.getPath());
        // A plain prefix test on absolute paths decides whether the file belongs to the temp
        // directory; anything outside it is left alone.
        if (upldFile.getAbsolutePath().startsWith(tempDir.getAbsolutePath())) {
            Log.d(LogUtil.getTag(), "Uri is a temp file. Remove.");
            if(upldFile.delete()){
                Log.d(LogUtil.getTag(), "Deleted: " + upldFile.getAbsolutePath());
            } else {
                Log.w(LogUtil.getTag(), "Failed to delete: " + upldFile.getAbsolutePath());
            }
        } else {
            Log.d(LogUtil.getTag(), "Uri is not a temp file. Skip.");
        }
    }

    public static void clearTempFiles(Context ctx){
        clearTempFiles(ctx, true);
        clearTempFiles(ctx, false);
    }

    /**
     * Deletes each file directly inside the temp directory; a failure is logged and the loop
     * carries on.
     */
    public static void clearTempFiles(Context ctx, boolean shareable){
        final File tempDir = getTempDir(ctx, shareable);
        if (tempDir == null || !tempDir.exists()) {
            return;
        }

        for (File f : tempDir.listFiles()) {
            if (f.exists() && f.delete()) {
                Log.d(LogUtil.getTag(), "Cleared tmp file: " + f.getName());
            } else {
                Log.d(LogUtil.getTag(), "Unable to delete tmp file: " + f.getName());
            }
        }
    }

    public static void chooseFile(Activity context) {
        // Permission is requested only when neither storage permission is granted; if either one
        // is, the chooser opens directly. Request code 1 must match the case in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            startChooser(context);
        }
    }

    private static void startChooser(Activity context){
        Intent target = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(target, context.getString(R.string.dialog_title_upload));
        try {
            // Request code 400 is the one onActivityResult checks. If no app can handle the
            // chooser, the error is printed and nothing else happens.
            context.startActivityForResult(intent, 400);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 400:
                Log.d(LogUtil.getTag(), "Has file chooser result. Code=" + resultCode);
                if(resultCode == Activity.RESULT_CANCELED){
                    Log.d(LogUtil.getTag(), "Cancelled.");
                    return;
                } else if(resultCode != Activity.RESULT_OK){
                    Log.d(LogUtil.getTag(), "Unknown result code: " + resultCode);
                    return;
                }

                if (data == null || data.getData() == null) {
                    Log.d(LogUtil.getTag(), "No data/uri returned");
                    return;
                }

                // The URI is delivered only when the activity implements DataHandler; exceptions
                // from its handler are logged, not rethrown.
                if(ctx instanceof DataHandler){
                    try{
                        ((DataHandler) ctx).onDataReceived(data.getData());
                    } catch(Exception ex){
                        Log.w(LogUtil.getTag(), "Failed to handle file uri.", ex);
                    }
                }
                break;
        }
    }

    public static void onRequestPermissionsResult(Activity context, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked, so the chooser opens once the first
            // requested permission is granted.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startChooser(context);

                }
                return;
            }
        }
    }
}
