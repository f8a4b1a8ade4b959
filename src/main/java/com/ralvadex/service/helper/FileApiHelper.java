/*
 * Uploads files to the server in two phases, and builds or reads stream links for them. create
 * registers a pending file and stores the returned file ID; uploadSlices then sends each slice not
 * yet recorded and commits the file, so create must run first. After each step the FileMetadata's
 * status, uploaded slice indices and last error are saved, which lets a failed upload be retried
 * from where it stopped. The remaining methods build request models and queue them through
 * BaseOperations, or split a shared stream link into its parts.
 */
package com.ralvadex.service.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.FileSliceCache;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.UserFileStatus;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.UploadFileInput;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.file.CreateFileRequest;
import com.ralvadex.ws.client.model.file.CreateFileResponse;
import com.ralvadex.ws.client.model.file.GetFileStreamCodeRequest;
import com.ralvadex.ws.client.model.file.StreamFileRequest;
import com.ralvadex.ws.client.model.file.single.ModifyFileRequest;
import com.ralvadex.ws.client.model.file.single.ModifyFileResponse;
import com.ralvadex.ws.client.model.file.single.UploadFileSliceRequest;
import com.ralvadex.ws.client.model.file.single.UploadFileSliceResponse;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection of helpful methods for file-api related operations.
 */
public class FileApiHelper {

    // Size in bytes of each uploaded slice.
    private static final long MAX_SLICE_SIZE = 524288L;

    /**
     * Upload the specified file.
     *
     * @param fileInfo the {@link FileMetadata} whose data should
     *                        be uploaded to the remote location.
     */
    public static void upload(Context context, FileMetadata fileInfo) {
        // create only acts on PENDING_UPLOAD files and uploadSlices only on files not yet
        // COMMITTED, so calling both again after a failure repeats just the unfinished work.
        create(context, fileInfo);
        uploadSlices(context, fileInfo);
    }

    /**
     * Register the specified file to the <i>server</i>.
     *
     * @param fileInfo the {@link FileMetadata} whose ID should
     *                        uniquely identify itself during the upload.
     */
    public static void create(Context context, FileMetadata fileInfo) {

        // Step 0: Check whether to skip.

        if (!fileInfo.status.equals(UserFileStatus.PENDING_UPLOAD)) {
            // Any status other than PENDING_UPLOAD leaves the record untouched; failures below
            // reset it to PENDING_UPLOAD so that a retry comes back through here.
            Log.d(LogUtil.getTag(), "File has already been created. Skip creation.");
            return;
        }

        // Step 1: Data check.

        UserCredential userCredential = UserCredential.load(context);
        if (!userCredential.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip creation.");
            // Without a session no request is sent, and the caller gets a CLIENT_NO_SESSION
            // ServiceException.
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }

        userCredential.user.get();
        final String fileName = fileInfo.fileName.get();
        final long fileSize = fileInfo.fileSize.get();
        final long numSlices = fileInfo.numSlices.get();

        // Step 2: Create file params.

        CreateFileRequest request = new CreateFileRequest(context);
        CreateFileResponse response = new CreateFileResponse();

        request.fileName.set(fileName);
        request.fileSize.set(fileSize);
        request.numSlices.set(numSlices);
        FileAccessKey accessKey = fileInfo.getAccessKey();
        request.accessKey.set(accessKey == null ? null : accessKey.asInfo());
        Map<String, String> originalDigest = fileInfo.originalDigest.get();
        if (null != originalDigest && originalDigest.size() > 0) {
            // Only the first entry of the digest map is sent; when there are several entries,
            // which one comes first depends on the map's iteration order.
            Map.Entry<String, String> digEntry = originalDigest.entrySet().iterator().next();
            request.originalDigestType.set(digEntry.getKey());
            request.originalDigest.set(digEntry.getValue());
        }

        // If there is only one slice to upload, just set it here and mark the file as completed.

        if (numSlices == 1) {
            // A one-slice file is sent whole inside the create request: slice 0 is recorded as
            // uploaded and the status set to COMMITTED before the call, so uploadSlices later
            // skips it.
            Log.d(LogUtil.getTag(), "Uploading one slice.");
            byte[] sliceData = FileSliceCache.load(context, fileInfo, 0L);
            request.data.set(sliceData);
            fileInfo.uploadedSlices.set(Collections.singleton("0"));
            fileInfo.status.set(UserFileStatus.COMMITTED.toString());
        } else {
            // CREATED marks that the slices still have to be sent by uploadSlices.
            fileInfo.status.set(UserFileStatus.CREATED.toString());
        }

        // Step 3: Send create-file API.

        ApiClient.instance(context).getResponse(request, response);

        // Step 4: Save file-id received from the server.

        if (!response.isOk()) {
            // On failure the status set above is rolled back to PENDING_UPLOAD and saved with the
            // error code, so a later create tries again; then the service error is thrown.
            Log.w(LogUtil.getTag(), "Unable to create file: " + response.errorMessage);
            fileInfo.lastError.set(response.errorCode);
            fileInfo.status.set(UserFileStatus.PENDING_UPLOAD.toString());
            QueryHelper.save(context, fileInfo);
            throw new ServiceException(response.getServiceError());
        }

        final String fileId = response.fileId.get();
        Log.i(LogUtil.getTag(), "Has file ID: " + fileId);

        // The server's file ID is what every slice and commit request refers to, and the request
        // timestamp serves as the creation time.
        fileInfo.fileId.set(fileId);
        fileInfo.createdAt.set(request.timestamp);
        QueryHelper.saveOrThrow(context, fileInfo, LocalError.CLIENT_EXCEPTION);
    }

    /**
     * Uploads the <i>slices</i> of the file.
     *
     * @param fileInfo the {@link FileMetadata} whose data should
     *                        be uploaded to the remote location.
     */
    public static void uploadSlices(Context context, FileMetadata fileInfo) {

        // Step 0: Check whether to skip.

        if (fileInfo.status.equals(UserFileStatus.COMMITTED)) {
            // A COMMITTED file, including a single-slice file finished by create, needs no further
            // requests.
            Log.d(LogUtil.getTag(), "File has already been uploaded. Skip uploading.");
            return;
        }

        UserCredential userCredential = UserCredential.load(context);
        if (!userCredential.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip uploading.");
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }

        // Step 1: Data check.

        userCredential.user.get();
        final long fileSize = fileInfo.fileSize.get();
        final long numSlices = fileInfo.numSlices.get();
        final String fileId = fileInfo.fileId.get();
        Log.d(LogUtil.getTag(), "Uploading file of size: " + fileSize + ", num_slices: " + numSlices);

        ApiClient api = ApiClient.instance(context);

        // Step 2: Upload slices.

        if (numSlices > 1) {
            // Slice indices are stored as decimal strings, for example "2", and any index already
            // in the set is skipped, so a retried upload resumes after the last saved slice.
            Set<String> uploadedSlices = fileInfo.uploadedSlices.orElse(new HashSet<String>());

            for (long i = 0; i < numSlices; ++i) {
                if (uploadedSlices.contains(Long.toString(i))) {
                    Log.d(LogUtil.getTag(), "Skip uploaded slice " + i);
                    continue;
                }

                // Every slice is 524288 bytes except the last, which gets the remainder: for a
                // 1,200,000-byte file with 3 slices, slice 2 starts at offset 1,048,576 and holds
                // 151,424 bytes.
                final long offset = i * MAX_SLICE_SIZE;
                final long sliceSize = (fileSize - offset) > MAX_SLICE_SIZE
                        ? MAX_SLICE_SIZE : (fileSize - offset);
                Log.d(LogUtil.getTag(), "Uploading slice: " + i);
                Log.d(LogUtil.getTag(), " ** offset: " + offset);
                Log.d(LogUtil.getTag(), " ** slice_size: " + sliceSize);

                // Read the slice.
                UploadFileSliceRequest request = new UploadFileSliceRequest(context);
                UploadFileSliceResponse response = new UploadFileSliceResponse();
                request.fileId.set(fileId);
                request.slice.set(i);

                byte[] sliceData =FileSliceCache.load(context, fileInfo, i);
                Log.w(LogUtil.getTag(), "sliceData: "+ sliceData);
                // A missing cached slice counts as zero bytes read.
                int bytesRead = sliceData == null ? 0 : sliceData.length;

                // Read error; consider we failed the file upload if something went wrong during reading.
                if (bytesRead != sliceSize) {
                    // The cached slice must match the computed size exactly; any mismatch stops
                    // the whole upload with CLIENT_IO_EXCEPTION after saving that error.
                    Log.w(LogUtil.getTag(), "Inconsistent read: " + bytesRead);
                    fileInfo.lastError.set(LocalError.CLIENT_IO_EXCEPTION.getCode());
                    QueryHelper.save(context, fileInfo);
                    throw new ServiceException(LocalError.CLIENT_IO_EXCEPTION);
                }

                request.data.set(sliceData);
                api.getResponse(request, response);

                if (!response.isOk()) {
                    // A failed slice leaves the set of recorded slices unchanged, so the same
                    // slice is sent again on retry.
                    Log.w(LogUtil.getTag(), "Unable to upload slice: " + response.errorMessage);
                    fileInfo.lastError.set(response.errorCode);
                    QueryHelper.save(context, fileInfo);
                    throw new ServiceException(response.getServiceError());
                }

                // Update slice completion status.
                fileInfo.lastSliceUploadedAt.set(request.timestamp);
                // The slice set is read again from the record before this index is added, and the
                // record is saved after every slice, so progress survives a failure on a later
                // slice.
                uploadedSlices = fileInfo.uploadedSlices.orElse(new HashSet<String>());
                uploadedSlices.add(Long.toString(i));
                fileInfo.uploadedSlices.set(uploadedSlices);
                QueryHelper.saveOrThrow(context, fileInfo, LocalError.CLIENT_EXCEPTION);
            }

            // Step 3: Commit the file.

            ModifyFileRequest request = new ModifyFileRequest(context);
            // Once all slices are recorded the file is committed; if the commit fails the status
            // stays uncommitted, so a retry skips every slice and only repeats the commit.
            ModifyFileResponse response = new ModifyFileResponse();
            request.fileId.set(fileId);
            request.commit.set(true);
            api.getResponse(request, response);

            if (!response.isOk()) {
                Log.w(LogUtil.getTag(), "Unable to commit upload: " + response.errorMessage);
                fileInfo.lastError.set(response.errorCode);
                QueryHelper.save(context, fileInfo);
                throw new ServiceException(response.getServiceError());
            }
            fileInfo.status.set(UserFileStatus.COMMITTED.toString());
            QueryHelper.saveOrThrow(context, fileInfo, LocalError.CLIENT_EXCEPTION);
        }

        // For numSlices of one or less nothing is sent here, and only this log line runs.
        Log.i(LogUtil.getTag(), "Uploaded file: " + fileId);
    }

    public static void generateSharedLink(Activity activity, String fileId) {
        UserCredential userCredential = UserCredential.load(activity);
        if (!userCredential.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip creation.");
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }

        userCredential.user.get();

        // The stream code is requested with resourceKeyProtected false and queued through
        // GET_FILE_STREAM_CODE, so no link is returned here; the result arrives through that
        // operation.
        GetFileStreamCodeRequest fileStreamCodeRequest = new GetFileStreamCodeRequest(activity);
        fileStreamCodeRequest.fileId.set(fileId);
        fileStreamCodeRequest.resourceKeyProtected.set(false);

        Log.d(LogUtil.getTag(), "In generateSharedLink bf GET_FILE_STREAM_CODE");
        BaseOperations.GET_FILE_STREAM_CODE.start(activity, fileStreamCodeRequest);
    }


    public static String getStreamFilePath(Context context, String fileId, String streamCode, String fileName, Boolean resourceKeyProtected) {
        // The link has the form {service URL}/files/{fileId}/stream/{streamCode}/{encoded file
        // name}/{true or false}; a null resourceKeyProtected is written as "null".
        String fullPath = ApiManager.getInstance(context).getDefaultApi().getServiceUrl()
                + String.format("/files/%s/stream/%s/%s/%s", fileId, streamCode,
                TextUtil.urlEncode(fileName), resourceKeyProtected);
        Log.d(LogUtil.getTag(), "In getStreamFilePath fullPath " + fullPath);
        return fullPath;
    }

    public static void uploadClkFile(Activity activity, Uri fileUri) {
        InputStream inputStream = null;
        Log.d(LogUtil.getTag(), "In FileFragment, uploadClkFile.");
        try {
            // The file is not read here: only its name, the CLK content type and the URI string
            // are queued through UPLOAD_FILE.
            String fileName = FileUtil.getFileNameFromUri(fileUri);

            UploadFileInput uploadFileInput = new UploadFileInput();
            uploadFileInput.name.set(fileName);
            uploadFileInput.contentType.set(ContentType.CLK);
            uploadFileInput.uri.set(fileUri.toString());
            Log.d(LogUtil.getTag(), "In uploadClkFileAndGenerateSharedLink bf UPLOAD_FILE");
            BaseOperations.UPLOAD_FILE.start(activity, uploadFileInput);

        } catch (ServiceException e) {
            Log.w(LogUtil.getTag(), "Failed to process.", e);
            throw e;
        } catch (Exception e) {
            // Any exception other than a ServiceException is rethrown wrapped as a
            // CLIENT_EXCEPTION ServiceException.
            Log.w(LogUtil.getTag(), "Failed to process.", e);
            throw new ServiceException(LocalError.CLIENT_EXCEPTION, e);
        } finally {
            ResourceUtil.tryClose(inputStream);
        }
    }

    public static String streamFileUsingSharedLink(Activity activity, String sharedLink) {
        UserCredential userCredential = UserCredential.load(activity);
        if (!userCredential.hasSession()) {
            Log.w(LogUtil.getTag(), "No session. Skip creation.");
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }

        Uri uri = Uri.parse(sharedLink);

        // The path is split on "/" and read from its end, in the layout getStreamFilePath builds:
        // "/files/abc/stream/x1/name.txt/false" gives 7 parts, where the last is the flag,
        // followed before it by the file name, the stream code, the skipped "stream" part and the
        // file ID.
        String[] pathParts = uri.getPath().split("/");
        Log.d(LogUtil.getTag(), "uri pathParts " + pathParts.length);

        // Paths with fewer than five parts yield null without queuing a request.
        if (pathParts.length < 5) {
            return null;
        }

        // Boolean.valueOf gives true only for "true" in any letter case; any other text reads as
        // false.
        final Boolean resourceKeyProtected = Boolean.valueOf((pathParts[pathParts.length - 1]));
        final String fileName = pathParts[pathParts.length - 2];
        final String streamCode = pathParts[pathParts.length - 3];

        StreamFileRequest streamFileRequest = new StreamFileRequest(activity);
        streamFileRequest.fileId.set(pathParts[pathParts.length - 5]);
        streamFileRequest.streamCode.set(streamCode);
        streamFileRequest.fileName.set(fileName);
        streamFileRequest.resourceKeyProtected.set(resourceKeyProtected);

        Log.d(LogUtil.getTag(), "In streamFileUsingSharedLink bf STREAM_FILE");
        // Streaming runs through the queued STREAM_FILE operation; only the file name taken from
        // the link is returned.
        BaseOperations.STREAM_FILE.start(activity, streamFileRequest);

        return fileName;
    }

}
