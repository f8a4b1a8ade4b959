package com.ralvadex.service.module;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralvadex.db.FileSliceCache;
import com.ralvadex.db.query.Files;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.OperationLock;
import com.ralvadex.service.helper.FileApiHelper;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.service.model.UploadFileInput;
import com.ralvadex.service.model.UploadFileOutput;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class UploadFileProcessor extends ServiceProcessor {
    public UploadFileProcessor(BaseService context) {
        super(context, UploadFileInput.class, UploadFileOutput.class);
    }

    @Override
    public ServiceError doWork(Intent i, Model input, Model output) {
        UserCredential credential = UserCredential.load(getContext());
        if (!credential.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip uploading.");
            // A missing session is thrown rather than returned, so it is not folded into
            // CLIENT_UPLOAD_FILE_ERROR like the other failures.
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }
        ServiceError error;
        UploadFileInput uploadInput = (UploadFileInput) input;
        UploadFileOutput uploadOutput = (UploadFileOutput) output;
        // An empty resumeFileId selects a fresh upload; any other value resumes the file it names.
        if (uploadInput.resumeFileId.isEmpty()) {
            error = doUpload(i, uploadInput, uploadOutput);
        } else {
            error = doResume(i, uploadInput, uploadOutput);
        }
        if (error != ServiceError.OK) {
            Log.e(LogUtil.getTag(), "Error uploading file " + error);
            return LocalError.CLIENT_UPLOAD_FILE_ERROR;
        }
        return ServiceError.OK;
    }

    public ServiceError doUpload(Intent i, UploadFileInput input, UploadFileOutput output) {
        InputInfo inputInfo = null;
        try {
            Uri uri;
            // An explicit uri in the input takes precedence over the intent's data uri.
            if (input.uri.exists()) {
                uri = TextUtil.asUri(input.uri.get());
            } else {
                uri = i.getData();
            }
            // getInput gives text precedence, then blob data, then the uri, so a uri is ignored
            // whenever usable text or data is present.
            inputInfo = getInput(getContext(), input.contentType.get(), input.name.get(), input.text.get(), uri, input.data.asBytes());
            String fileId = upload(getContext(), inputInfo, input.key.get());
            output.fileId.set(fileId);
            // Text and blob uploads may come without a uri
            if (uri != null) {
                output.uri.set(uri.toString());
            }
            return ServiceError.OK;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to process.", ex);
            return LocalError.CLIENT_EXCEPTION;
        } finally {
            // The stream opened by getInput is closed here whether the upload succeeded or threw,
            // because neither getInput nor upload closes it.
            if (inputInfo != null) {
                ResourceUtil.tryClose(inputInfo.stream);
            }
        }
    }

    public ServiceError doResume(Intent i, UploadFileInput input, UploadFileOutput output) {
        try {
            // If the id is absent, nothing is resumed and OK is returned.
            if (input.resumeFileId.exists()) {
                return resumeFile(getContext(), input.resumeFileId.get());
            }
            return ServiceError.OK;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to process.", ex);
            return LocalError.CLIENT_EXCEPTION;
        }
    }

    /**
     * Fills in a name only when the current one is empty. It uses the current time in milliseconds
     * plus an extension taken from the content type or mime. For example, a clock value of 12345
     * gives "12345.txt" for TEXT, "12345.png" for mime "image/png", or plain "12345" when no
     * extension is known.
     */
    public static void checkName(InputInfo inputInfo, ContentType contentType) {
        if (TextUtil.isEmpty(inputInfo.name)) {
            String name = Long.toString(System.currentTimeMillis());

            String extension = null;
            if (contentType == ContentType.TEXT) {
                extension = "txt";
            } else if (inputInfo.mime != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(inputInfo.mime);
            }
            if (!TextUtil.isEmpty(extension)) {
                name = name + "." + extension;
            }
            inputInfo.name = name;
        }
    }

    public static InputInfo getInput(Context context, ContentType type, String name, String text, Uri uri, byte[] data)
            throws Exception {
        InputInfo inputInfo = new InputInfo();
        Log.d(LogUtil.getTag(), "info type: " + type);
        Log.d(LogUtil.getTag(), "info text length: " + (text == null ? 0 : text.length()));
        Log.d(LogUtil.getTag(), "info uri: " + uri);
        Log.d(LogUtil.getTag(), "info data: " + data);
        // Text is chosen only when the type is null or TEXT and the text is non-empty; otherwise
        // blob data is tried, then the uri.
        if ((type == null || type == ContentType.TEXT) && !TextUtil.isEmpty(text)) {
            // Size is the UTF-8 byte count, not the character count. For example, "é" is one
            // character but two bytes.
            byte[] ba = text.getBytes(Charset.forName("UTF-8"));
            inputInfo.stream = new ByteArrayInputStream(ba);
            inputInfo.mime = "text/plain";
            inputInfo.size = ba.length;
            Log.d(LogUtil.getTag(), "Using text as input. size: " + inputInfo.size);
        } else if (!TextUtil.isEmpty(data)) {
            inputInfo.stream = new ByteArrayInputStream(data);
            inputInfo.size = data.length;
            // guessContentTypeFromStream marks and resets a mark-supporting stream such as
            // ByteArrayInputStream, so the stream still starts at byte 0 afterwards. It yields
            // null for unrecognised content.
            inputInfo.mime = URLConnection.guessContentTypeFromStream(inputInfo.stream);
            Log.d(LogUtil.getTag(), "Using blob data as input. size: " + inputInfo.size);
        } else if (uri != null) {
            Log.d(LogUtil.getTag(), "Using uri as input: " + uri);
            if (TextUtil.equal(uri.getScheme(), "file")) {
                File file = new File(uri.getPath());
                if (!file.exists() || !file.canRead() || file.length() <= 0) {
                    throw new FileNotFoundException("No readable file at: " + uri);
                }
                inputInfo.name = file.getName();
                inputInfo.size = file.length();
                inputInfo.stream = new FileInputStream(file);


                // Mime comes from the text after the last dot, so "a.tar.gz" yields "gz". A ".clk"
                // name is forced to application/octet-stream, and a name without a dot leaves mime
                // null.
                if (inputInfo.name != null && inputInfo.name.contains(".")) {
                    String extension = inputInfo.name.substring(inputInfo.name.lastIndexOf('.') + 1);
                    String dottedExtension = "." + extension;
                    if (dottedExtension.equals(".clk")) {
                        inputInfo.mime = "application/octet-stream";
                    } else {
                        inputInfo.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
                Log.d(LogUtil.getTag(), "Using uri info.mime: " + inputInfo.mime);
            } else {
                // Any other scheme goes through the ContentResolver. Display name and size come
                // from the OpenableColumns of the first row. A failed query is only logged,
                // leaving name and size to the fallbacks below.
                ContentResolver contentResolver = context.getContentResolver();
                inputInfo.stream = contentResolver.openInputStream(uri);
                inputInfo.mime = contentResolver.getType(uri);
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        inputInfo.name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        inputInfo.size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                    }
                } catch (Exception ex) {
                    Log.w(LogUtil.getTag(), "Failed to query file name/size.", ex);
                } finally {
                    ResourceUtil.tryClose(cursor);
                }
            }
        }
        // Reached with a null stream when none of the three sources was usable.
        if (inputInfo.stream == null) {
            throw new IllegalArgumentException("No usable URI or data.");
        }
        if (inputInfo.size <= 0) {
            // The size falls back to available(). That is exact for the in-memory streams but only
            // an estimate for other streams.
            inputInfo.size = inputInfo.stream.available();
        }
        // The caller's name is used only when the source supplied none. checkName then generates
        // one if that is empty too.
        if (TextUtil.isEmpty(inputInfo.name)) {
            inputInfo.name = name;
            checkName(inputInfo, type);
        }
        return inputInfo;
    }

    /**
     * Checks the info, caches it and uploads it, returning the server file id. A null key is
     * allowed, but a non-null key must be valid. ServiceException passes through unchanged,
     * IOException becomes CLIENT_IO_EXCEPTION, and any other exception becomes CLIENT_EXCEPTION.
     */
    public static String upload(Context context, InputInfo inputInfo, ResourceKey key){
        if (TextUtil.isEmpty(inputInfo.name)) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }
        if (inputInfo.stream == null || inputInfo.size <= 0) {
            throw new IllegalArgumentException("No usable input");
        }
        if (key != null && !key.isValid()) {
            throw new IllegalArgumentException("Key cannot be invalid.");
        }
        try {
            // The content is saved into the slice cache before any network work. The metadata this
            // returns drives resumeFile and supplies the returned fileId.
            FileMetadata fileMetadata = FileSliceCache.save(context, inputInfo, key);
            ServiceError error = resumeFile(context, fileMetadata);
            if (error != ServiceError.OK) {
                throw new ServiceException(LocalError.CLIENT_EXCEPTION);
            }
            return fileMetadata.fileId.get();
        } catch (ServiceException e) {
            throw e;
        } catch (IOException e) {
            throw new ServiceException(LocalError.CLIENT_IO_EXCEPTION, e);
        } catch (Exception e) {
            throw new ServiceException(LocalError.CLIENT_EXCEPTION, e);
        }
    }

    /**
     * An id with no stored metadata returns CLIENT_EXCEPTION without taking any lock.
     */
    public static ServiceError resumeFile(Context context, String id) {
        FileMetadata fileMetadata = Files.find(context, id);
        if (fileMetadata == null) {
            Log.d(LogUtil.getTag(), "File not found with id: " + id);
            return LocalError.CLIENT_EXCEPTION;

        }
        return resumeFile(context, fileMetadata);
    }

    public static ServiceError resumeFile(Context context, FileMetadata fileMetadata) {
        // The lock is shared per local file id, so a fresh upload and a resume of the same file
        // run one at a time. A caller waits at most two minutes before giving up with
        // CLIENT_EXCEPTION.
        ReentrantLock lock = OperationLock.get("file:" + fileMetadata.localId);
        try {
            if (!lock.tryLock(2, TimeUnit.MINUTES)) {
                Log.w(LogUtil.getTag(), "Could not get file operation lock");
                return LocalError.CLIENT_EXCEPTION;
            }

            // An encrypted file needs an access key before upload. When none is attached, the
            // first stored key for the file is used, and having none stored fails the upload.
            if (fileMetadata.isEncrypted.isTrue() && fileMetadata.getAccessKey() == null) {
                FileAccessKey accessKey = ListUtil.firstOf(
                        Files.listAccessKeys(context, fileMetadata.localId.get()));
                if (accessKey == null) {
                    Log.w(LogUtil.getTag(), "File is encrypted but access is not available.");
                    return LocalError.CLIENT_EXCEPTION;
                }
                fileMetadata.setAccessKey(accessKey);
            }
            FileApiHelper.upload(context, fileMetadata);
            return ServiceError.OK;
        } catch (InterruptedException e) {
            Log.w(LogUtil.getTag(), "Could not get file operation lock");
            return LocalError.CLIENT_EXCEPTION;
        } finally {
            // The lock is released only if this thread holds it, because the timeout and interrupt
            // paths never acquired it. Unlocking a ReentrantLock that is not held throws
            // IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
