/*
 * Picks how to open a file from the document type given by its extension. Images and PDFs go to
 * ViewerActivity and text or script files go to TextEntryActivity, each with the path as an extra.
 * Any other file is wrapped in a content URI and sent through a chooser to an outside app with a
 * MIME type guessed from its extension. Two display helpers convert pixels to dp and find the
 * action bar height.
 */
package com.ralvadex.cloak.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.ralvadex.cloak.ui.TextEntryActivity;
import com.ralvadex.cloak.ui.ViewerActivity;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;

import java.io.File;

public class ViewerHelper {

    public static boolean isImage(final DocumentTypeHelper.DocumentType type){
        // A null type makes the switch throw NullPointerException; the same holds for isText and
        // isPdf.
        switch (type) {
            // Image
            case BMP:
            case JPEG:
            case GIF:
            case SVG:
            case TIFF:
            case PNG:
                return true;
            default:
                return false;
        }
    }

    public static boolean isText(DocumentTypeHelper.DocumentType type){
        switch (type) {
            // Text
            case PythonScript:
            case ShellScript:
            case BatchScript:
            case PerlScript:
            case Text:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPdf(final DocumentTypeHelper.DocumentType type){
        switch (type) {
            // Pdf
            case PDF:
                return true;
            default:
                return false;
        }
    }


    public static Intent getViewerIntent(Context ctx, String mFilePath) {
        DocumentTypeHelper.DocumentType type = DocumentTypeHelper.getDocumentTypeByExtension(mFilePath);
        if (isImage(type) || isPdf(type)) {
            return new Intent(ctx, ViewerActivity.class).putExtra(CloakConstants.EX_PATH, mFilePath);
        } else if (isText(type)) {
            return new Intent(ctx, TextEntryActivity.class).putExtra(CloakConstants.EX_PATH, mFilePath);
        } else {
            // Outside apps cannot read a private path directly, so the file goes through
            // FileProvider. The read grant is added in getExternalViewerIntent.
            Uri provider = FileProvider.getUriForFile(ctx, "com.ralvadex.cloak.fileProvider", new File(mFilePath));
            return getExternalViewerIntent(provider);
        }
    }

    public static Intent getExternalViewerIntent(Uri uri){
        String extension = FileUtil.getExtensionName(uri);
        // MimeTypeMap wants the extension without a dot, so ".pdf" becomes "pdf".
        if (extension.startsWith(".")){
            extension = extension.substring(1);
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mime)) {
            mime = "*/*";
        }
        Log.d(LogUtil.getTag(), "In ViewerHelper getExternalViewerIntent " + uri.toString());
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags. This flag lets the chosen app read the content URI.
        openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openFile.setDataAndType(uri, mime);
        Intent chooserIntent = Intent.createChooser(openFile, "");
        return chooserIntent;
    }

    public static float convertPxToDp(final Context context, float px) {
        // Example: 300 px at density 2.0 gives 150 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The activity must have a support action bar. Its measured height is used first; before
     * layout it is 0, so the theme's actionBarSize is used instead.
     */
    public static int getActionBarHeight(final BaseActivity context){

        final int actionBarHeight;

        final ActionBar actionBar = context.getSupportActionBar();
        actionBarHeight = actionBar.getHeight();
        if (actionBarHeight != 0) {
            return actionBarHeight;
        }

        final TypedValue typedValue = new TypedValue();
        if (Build.VERSION.SDK_INT >= 11) { // Build.VERSION_CODES.HONEYCOMB
            if (!context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                // If the theme does not define the attribute, the method returns 0, the measured
                // height.
                return actionBarHeight;
            }
        } else {
            return actionBarHeight;
        }
        // Turns the theme's packed dimension value into pixels for the current display.
        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());

    }

}
