/*
 * Starts the file cloak and uncloak operations and shows an indeterminate progress dialog for
 * each. The dialog and the started operation are given the same request id taken from the
 * activity. The cloakFile overloads each fill one more default (no preview, no users, no sharing,
 * keep the original) and forward down to the seven-argument version. That version is the only one
 * that builds the CloakFileInput.
 */
package com.ralvadex.cloak.utils;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ralvadex.cloak.R;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.CloakFileInput;
import com.ralvadex.service.model.UncloakFileInput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;

import java.io.File;
import java.util.List;

public class CloakHelper {
    public static void cloakFile(BaseActivity ctx, CloakFile file) {
        // A stored CloakFile's path is turned into a content URI with the same authority as
        // ImageCrop. The path must lie under a directory the provider exposes, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(ctx, "com.ralvadex.cloak.fileProvider", new File(file.path.get()));
        cloakFile(ctx, uri, file.originalName.get(), null);
    }

    public static void cloakFile(BaseActivity ctx, Uri uri, String name) {
        cloakFile(ctx, uri, name, null);
    }

    public static void cloakFile(BaseActivity ctx,  Uri uri, String name, List<String> users) {
        cloakFile(ctx, uri, name, users, false);
    }

    public static void cloakFile(BaseActivity ctx,  Uri uri, String name, List<String> users, boolean share) {
        cloakFile(ctx,  uri, name, null, users, share);
    }

    public static void cloakFile(BaseActivity ctx, Uri uri, String name, String preview, List<String> users, boolean share) {
        cloakFile(ctx, uri, name, preview, users, share, false);
    }

    public static void cloakFile(BaseActivity ctx, Uri uri, String name, String preview, List<String> users, boolean share, boolean deleteOriginal) {
        Log.d(LogUtil.getTag(), "In cloakFile share " + share);
        // One id is fetched and used for both the dialog's operation id and the operation's
        // request id, so the two carry the same id.
        long reqId = ctx.getRequestId();
        BaseDialog.Builder dlg = BaseDialog.DialogMode.MODE_PROG_INDET.getDialog(ctx)
                .setTag(CloakConstants.TAG_CLOAK)
                .setText(R.string.encrypting_file)
                .setOperationId(reqId);
        // The dialog is shown before the operation starts.
        dlg.show();

        CloakFileInput options = new CloakFileInput();
        options.originalFileUri.set(uri.toString());
        options.documentName.set(name);
        options.recipients.set(users);
        options.share.set(share);
        options.previewPath.set(preview);
        options.deleteOriginal.set(deleteOriginal);

        // The URI goes in both ways: as a string inside the options and as a separate argument to
        // start.
        BaseOperations.CLOAK_FILE.withRequestId(reqId).start(ctx, options, uri);
    }

    public static void uncloakFile(BaseActivity ctx, Uri uri) {
        // The name is taken from the URI and may be null.
        String nameCandidate = FileUtil.getFileNameFromUri(uri);
        uncloakFile(ctx, uri, nameCandidate);
    }

    public static void uncloakFile(BaseActivity ctx, Uri uri, String nameCandidate) {
    	Log.d(LogUtil.getTag(), "Uncloaking file at: " + uri);
        long reqId = ctx.getRequestId();
        BaseDialog.Builder dlg = BaseDialog.DialogMode.MODE_PROG_INDET.getDialog(ctx)
                .setTag(CloakConstants.TAG_UNCLOAK)
                .setOperationId(reqId)
                .setText(R.string.decrypting);
        dlg.show();

		UncloakFileInput options = new UncloakFileInput();
        // A null name leaves fileName unset in the options instead of storing null.
        if (nameCandidate != null) {
            options.fileName.set(nameCandidate);
        }
		BaseOperations.UNCLOAK_FILE.withRequestId(reqId).start(ctx, options, uri);
    }
}
