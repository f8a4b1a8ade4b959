/*
 * Represents one Box file in the storage model and runs download, upload and delete through a
 * BoxApiFile bound to the session it was given or took from its parent folder. Before each call, a
 * BoxFile reference is built lazily from the item ID. An upload either sends a new version of a
 * known file or sends a fresh file into the parent folder, and a name clash with an existing file
 * becomes a new version of that file. Download, upload and delete each log a failure and return
 * false.
 */
package com.ralvadex.storage.provider.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.ralvadex.oauth.BoxSessionHelper;
import com.ralvadex.storage.model.AbstractFile;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class BoxStorageFile extends AbstractFile {

    /**
     * Set together with fileApi by setSession; both stay null when only null sessions were
     * supplied.
     */
    private BoxSession session;
    /**
     * Cached Box reference, null until setupBoxFile or setBoxFile fills it and reset by delete;
     * whether it is null decides the upload path.
     */
    private BoxFile file;
    private BoxApiFile fileApi;

    public BoxStorageFile(Context context) {
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    public BoxStorageFile(BoxSession session) {
        setSession(session);
    }
    public BoxStorageFile(Context context, String id, String name) {
        super(id, name);
        setSession(BoxSessionHelper.getInstance(context).getSession());
    }

    public BoxStorageFile(BoxSession session, String id, String name) {
        super(id, name);
        setSession(session);
    }

    /**
     * Takes the parent's session, so the parent must not be null; tryUploadNew later reads the
     * parent's folder ID from it.
     */
    public BoxStorageFile(BoxStorageFolder parent) {
        super();
        setParent(parent);
        setSession(parent.getSession());
    }

    public BoxSession getSession() {
        return session;
    }

    /**
     * A null session is ignored, keeping any session and API set before.
     */
    private void setSession(BoxSession session) {
        if (session != null) {
            this.session = session;
            this.fileApi = new BoxApiFile(session);
        }
    }

    public BoxFile getBoxFile() {
        return file;
    }

    public void setBoxFile(BoxFile file) {
        this.file = file;
    }

    @Override
    public BoxStorageFolder getParent() {
        return (BoxStorageFolder) super.getParent();
    }

    /**
     * Builds a reference-only BoxFile from the current ID when none is cached, without contacting
     * the server; throws when there is no ID, and callers catch that.
     */
    private void setupBoxFile() {
        if (file == null) {
            if (TextUtils.isEmpty(getId()))
                throw new RuntimeException("ID cannot be empty.");
            file = BoxFile.createFromId(getId());
        }
    }

    @Override
    public boolean download(OutputStream outputStream) {
        try {
            setupBoxFile();
            // Streams the content of the file with this ID into outputStream; only the reported
            // type and length are kept, for the log.
            BoxDownload download = fileApi.getDownloadRequest(outputStream, getId()).send();
            Log.d(LogUtil.getTag(), "Has download type=" + download.getContentType() + ", length=" + download.getContentLength());
            return true;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to download.", e);
            return false;
        }
    }

    @Override
    public boolean upload(InputStream inputStream) {
        try {
            // A failure here (no ID and no cached file) leaves file null, which selects the
            // new-file branch below.
            setupBoxFile();
        } catch (Exception e) {
        }
        // Maybe the file exists.
        try {
            Log.d(LogUtil.getTag(), "Uploading stream of size: " + inputStream.available());
            if (file != null) {
                Log.d(LogUtil.getTag(), "Updating an existing file.");
                // With a known ID, the content becomes a new version of that file, and the
                // returned BoxFile replaces the cache.
                file = fileApi.getUploadNewVersionRequest(inputStream, getId()).send();
            } else {
                Log.d(LogUtil.getTag(), "Uploading a new file.");
                file = tryUploadNew(inputStream);
            }

            // Records the size Box reports for the stored file under the size metadata key.
            getMetadata().add("size", file.getSize().longValue());
            return true;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to upload.", e);
            return false;
        }
    }

    /**
     * Uploads the stream as a new file named getName() into the parent folder. On HTTP 409, if the
     * first conflict is a file, it rewinds the stream and sends it as a new version of that file.
     * Any other failure is rethrown.
     */
    private BoxFile tryUploadNew(InputStream inputStream) throws BoxException {
        try {
            if (inputStream.markSupported()) {
                // Marks the start with an effectively unlimited read limit, so the stream can be
                // rewound if the first upload is rejected after reading it.
                inputStream.mark(Integer.MAX_VALUE);
            }
            return fileApi.getUploadRequest(inputStream, getName(), getParent().getBoxFolder().getId()).send();
        } catch (BoxException e) {
            // Get the conflict error response code and extract the file id pointing to the file from the response.
            if (e.getResponseCode() == 409) {
                Log.d(LogUtil.getTag(), "Conflict detected when uploading new file. " + e.getResponse());
                BoxEntity conflict = ListUtil.firstOf(e.getAsBoxError().getContextInfo().getConflicts());
                if (conflict != null && "file".equals(conflict.getType())) {
                    Log.d(LogUtil.getTag(), "Item in conflict is a file. delete and upload again.");
                    try {
                        // Fails on streams without mark support, and then the original conflict
                        // exception is rethrown.
                        inputStream.reset();
                    } catch (Exception e2) {
                        Log.w(LogUtil.getTag(), "Failed to reset input stream.", e);
                        throw e;
                    }
                    return fileApi.getUploadNewVersionRequest(inputStream, conflict.getId()).send();
                } else {
                    Log.d(LogUtil.getTag(), "Item in conflict is not a file or is null.");
                }
            }

            Log.w(LogUtil.getTag(), "Unable to fix the conflict.", e);
            throw e;
        }
    }

    @Override
    public boolean delete() {
        try {
            setupBoxFile();
            fileApi.getDeleteRequest(getId()).send();
            // Drops only the cached reference; the ID is kept, so setupBoxFile can rebuild a
            // reference from it later.
            file = null;
            return true;
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Failed to delete.", e);
            return false;
        }
    }
}
