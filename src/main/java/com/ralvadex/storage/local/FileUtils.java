package com.ralvadex.storage.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.ralvadex.cloak.utils.Utils;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file paths for picked or shared content.
 */
public class FileUtils {

    /**
     * Folder under the app's cache dir that holds copies of content with no readable path.
     */
    private static final String COPY_DIR = "content_copies";

    /**
     * An intent to pick any openable file.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * The extension of the path's file name with its dot, e.g. ".clk"; "" when there is none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * A readable file path for the uri. A file: uri (or one without a scheme) gives its path. A
     * content: uri gives the file its provider names (document ids, or the _data column); when
     * there is none that can be read, the content is copied into the app's cache dir and the
     * copy's path is returned. Null when nothing works.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        String path = DocumentsContract.isDocumentUri(context, uri)
                ? getDocumentPath(context, uri) : getDataColumn(context, uri, null, null);
        if (!TextUtil.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        if (Utils.isExternalStorageDocument(uri)) {
            // "primary:Download/a.pdf"
            String[] split = docId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if (Utils.isDownloadsDocument(uri)) {
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (Utils.isMediaDocument(uri)) {
            // "image:42"
            String[] split = docId.split(":", 2);
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            return split.length < 2 ? null
                    : getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * The _data column of the first row, or null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            Log.d(LogUtil.getTag(), "No _data column for " + uri + ": " + e);
        } finally {
            ResourceUtil.tryClose(cursor);
        }
        return null;
    }

    /**
     * Copies the content into the cache dir under its display name and returns the copy's path,
     * or null when it cannot be read.
     */
    private static String copyToCache(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), COPY_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(LogUtil.getTag(), "Unable to create " + dir);
            return null;
        }
        File file = new File(dir, getDisplayName(context, uri));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            StreamUtil.pipe(in, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to copy " + uri, e);
            return null;
        } finally {
            ResourceUtil.tryClose(in, out);
        }
    }

    /**
     * The provider's display name, else the uri's last segment, made safe as a file name.
     */
    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(LogUtil.getTag(), "No display name for " + uri + ": " + e);
        } finally {
            ResourceUtil.tryClose(cursor);
        }
        if (TextUtil.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtil.isEmpty(name)) {
            name = "content";
        }
        name = name.substring(name.lastIndexOf('/') + 1).replace('\\', '_');
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "content" : name;
    }
}
