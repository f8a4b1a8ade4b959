/*
 * Downloads one remote file into the local slice cache in three stages: it makes sure metadata is
 * present locally, then makes sure a key needed to read the file is stored, then fetches every
 * slice. doWork copies the request's file ID and sender into fields that getMetadata and
 * downloadFile read, so doWork must set them before either runs. Key handling first relies on
 * locally stored access keys whose resource key is also stored. Otherwise it asks the server for
 * access keys and, when none of their resource keys are cached, for the group keys behind them.
 * Failures are either returned as a status or thrown as ServiceException.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.FileSliceCache;
import com.ralvadex.db.query.Files;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.query.ResourceKeys;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.UserFileStatus;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.DownloadFileInput;
import com.ralvadex.service.model.DownloadFileOutput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.file.FileAccessKeyInfo;
import com.ralvadex.ws.client.model.file.FileInfo;
import com.ralvadex.ws.client.model.file.accesskey.QueryAccessKeysRequest;
import com.ralvadex.ws.client.model.file.accesskey.QueryAccessKeysResponse;
import com.ralvadex.ws.client.model.file.pull.PullFileRequest;
import com.ralvadex.ws.client.model.file.pull.PullFileResponse;
import com.ralvadex.ws.client.model.file.single.GetFileSliceRequest;
import com.ralvadex.ws.client.model.file.single.GetFileSliceResponse;
import com.ralvadex.ws.client.model.key.GetGroupKeyRequest;
import com.ralvadex.ws.client.model.key.GetGroupKeyResponse;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DownloadFileProcessor extends ServiceProcessor {
    /**
     * Both fields hold null until doWork copies them from the input; getMetadata and downloadFile
     * read them rather than taking parameters.
     */
    private String fileId;
    private String fromUser;

    public DownloadFileProcessor(BaseService context) {
        super(context, DownloadFileInput.class, DownloadFileOutput.class);
    }

    @Override
    public ServiceError doWork(final Intent intent, Model model, Model result) throws Exception {
        final DownloadFileInput input = (DownloadFileInput)model;
        DownloadFileOutput output = (DownloadFileOutput)result;
        fileId = input.fileId.get();
        fromUser = input.fromUser.get();
        // A ServiceException thrown by getMetadata or downloadSlice is not caught here and leaves
        // doWork through its throws clause.
        ServiceError status = downloadFile();
        // The file ID is echoed back even on failure, so the caller can match the result to its
        // request.
        output.fileId.set(input.fileId.get());
        // Every non-OK status is collapsed into one client download failure; the specific cause
        // only reaches the log.
        if (status != ServiceError.OK) {
            return LocalError.CLIENT_DOWNLOAD_FILE_FAILED;
        } else {
            return ServiceError.OK;
        }
    }
    
    /**
     * Returns OK once at least one key needed to read the file is stored locally. A local access
     * key counts only if its resource key is also stored. When no such pair is found, it queries
     * the server for access keys, saves the ones not already stored, and fetches group keys only
     * when none of the received keys has a cached resource key.
     */
    private ServiceError downloadAccessKeys(FileMetadata md) {
        String fileId = md.fileId.get();
        Log.d(LogUtil.getTag(), "Getting access key for file: " + fileId);
        if (!md.status.equals(UserFileStatus.COMMITTED)) {
            Log.w(LogUtil.getTag(), "File has not been committed yet.");
            return ServiceError.FILE_NOT_COMMITTED;
        }
        List<FileAccessKey> fileAccessKeys = Files.listValidAccessKeys(getContext(), fileId);
        // A null list from the local query is treated as no keys, so the method falls through to
        // the server query instead of failing.
        if (fileAccessKeys == null) {
            Log.d(LogUtil.getTag(), "Failed to load local keys.");
            fileAccessKeys = Collections.emptyList();
        }
        FileAccessKey validAccessKey;
        validAccessKey = null;
        // Stops at the first stored access key whose resource key is also present; one such pair
        // is enough, so no network call is made.
        for (FileAccessKey key : fileAccessKeys) {
            ResourceKey resKey = ResourceKeys.getKey(getContext(),
                    key.resourceType.get(), key.resourceId.get(), key.keyId.get(), false);
            if (resKey != null) {
                Log.d(LogUtil.getTag(),
                        "Local resource found for local file access key: " + resKey.keyId);
                validAccessKey = key;
                break;
            }
        }
        if (validAccessKey != null) {
            Log.d(LogUtil.getTag(), "Valid file access key found for: " + md.fileId);
            return ServiceError.OK;
        }
        QueryAccessKeysRequest accessKeyReq = new QueryAccessKeysRequest(getContext());
        accessKeyReq.fileId.set(md.fileId);
        QueryAccessKeysResponse accessKeyRes = new QueryAccessKeysResponse();
        getApiClient().getResponse(accessKeyReq, accessKeyRes);
        if (!accessKeyRes.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to query access key: " + accessKeyRes.errorMessage);
            return accessKeyRes.getServiceError();
        }
        List<FileAccessKeyInfo> accessKeys = accessKeyRes.list.get();
        // A null list is an error here, whereas an empty list continues and ends in INVALID_KEY_ID
        // below.
        if (accessKeys == null) {
            Log.w(LogUtil.getTag(), "File access key query OK but returned empty list.");
            return LocalError.CLIENT_EXCEPTION;
        }
        
        Set<String> keyIdsForQuery = new HashSet<String>();
        List<ResourceKey> validResourceKeys = new LinkedList<ResourceKey>();
        List<FileAccessKey> newAccessKeys = new LinkedList<FileAccessKey>();
        Date now = new Date();
        for (FileAccessKeyInfo accessKey : accessKeys) {
            // after() is strict, so an expiry equal to the current time counts as expired; keys
            // with no expiry are kept. Expired keys are neither saved nor used to request resource
            // keys.
            if (accessKey.getExpiresAt() != null && !accessKey.getExpiresAt().after(now)) {
                Log.w(LogUtil.getTag(), "Received expired key: " + JsonUtil.toJsonString(accessKey));
                continue;
            }
            // Only access keys not already stored for this file are queued for saving, so repeated
            // downloads don't add duplicate rows; every non-expired key is still checked for its
            // resource key.
            FileAccessKey existingKey = Files.findAccessKey(getContext(), md.fileId.get(), accessKey.getKeyId());
            if (existingKey == null) {
                FileAccessKey newAccessKey = new FileAccessKey().withInfo(accessKey);
                // Links the new row to the local metadata record through its local ID.
                newAccessKey.localId.set(md.localId);
                newAccessKeys.add(newAccessKey);
            }
            ResourceKey key = ResourceKeys.getKey(getContext(),
                    ResourceType.valueOf(accessKey.getResourceType()), accessKey.getResourceId(),
                    accessKey.getKeyId(), false);
            if (key != null) {
                validResourceKeys.add(key);
            } else {
                keyIdsForQuery.add(accessKey.getKeyId());
            }
        }
        // New access keys are saved before the group key request, so they stay stored even if that
        // request fails.
        QueryHelper.saveOrThrow(getContext(), newAccessKeys, LocalError.CLIENT_EXCEPTION);
        // Group keys are fetched only when no received key has a cached resource key. For example,
        // with keys A and B where A is cached and B is not, B is not requested.
        if (validResourceKeys.isEmpty()) {
            Log.d(LogUtil.getTag(), "No resource key cached. Find from server.");
            // Reached only when every received key was expired or the server returned an empty
            // list.
            if (keyIdsForQuery.isEmpty()) {
                Log.w(LogUtil.getTag(), "No file access key IDs available for fetching.");
                return ServiceError.INVALID_KEY_ID;
            }
            GetGroupKeyRequest getKeyReq = new GetGroupKeyRequest(getContext());
            getKeyReq.keyIds.set(keyIdsForQuery);
            GetGroupKeyResponse getKeyRes = new GetGroupKeyResponse();
            getApiClient().getResponse(getKeyReq, getKeyRes);
            if (!getKeyRes.isOk()) {
                Log.w(LogUtil.getTag(), "Failed to get group keys: " + getKeyRes.getServiceError());
                return getKeyRes.getServiceError();
            }
            List<ResourceKeyInfo> keys = getKeyRes.keys.get();
            // A null key list from a successful response saves nothing but still reaches the
            // return below.
            if (keys != null) {
                for (ResourceKeyInfo keyInfo : keys) {
                    ResourceKey key = new ResourceKey().withInfo(keyInfo);
                    QueryHelper.saveOrThrow(getContext(), key, LocalError.CLIENT_EXCEPTION);
                }
            }
        }
        // accessKeyRes passed isOk above, so this returns that response's own status rather than a
        // constant.
        return accessKeyRes.getServiceError();
    }
    
    /**
     * Pulls the file's metadata from the server using the fileId and fromUser fields, converts it
     * to a FileMetadata row, and stores that row before returning it. A failed response is thrown
     * as ServiceException carrying the server error, so this method never returns null for a
     * failed request.
     */
    public FileMetadata getMetadata() {
        PullFileRequest req = new PullFileRequest(getContext());
        req.fileId.set(fileId);
        req.fromUser.set(fromUser);
        PullFileResponse res = new PullFileResponse();
        getApiClient().getResponse(req, res);
        if (!res.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to get file metadata: " + res.getServiceError());
            throw new ServiceException(res.getServiceError());
        }
        FileInfo fileInfo = res.info.get();
        FileMetadata md = new FileMetadata().withInfo(fileInfo);
        Log.d(LogUtil.getTag(), "Got file info: ");
        Log.d(LogUtil.getTag(), res.toJsonString(true));
        Log.d(LogUtil.getTag(), JsonUtil.toJsonString(fileInfo, true));
        Log.d(LogUtil.getTag(), JsonUtil.toJsonString(md, true));
        QueryHelper.saveOrThrow(getContext(), md, LocalError.CLIENT_EXCEPTION);
        return md;
    }
    
    /**
     * Fetches one slice by index unless the cache already holds it, then stores the bytes under
     * the current user. The credential is loaded before the cache check, so it is read even when
     * the slice is skipped. A failed response throws ServiceException instead of returning a
     * status.
     */
    public void downloadSlice(FileMetadata md, long slice) {
        String currentUser = UserCredential.load(getContext()).user.get();
        if (FileSliceCache.exists(getContext(), md, slice)) {
            Log.d(LogUtil.getTag(), "File slice already in cache.");
            return;
        }
        GetFileSliceRequest req = new GetFileSliceRequest(getContext());
        req.fileId.set(md.fileId);
        req.slice.set(slice);
        GetFileSliceResponse res = new GetFileSliceResponse();
        getApiClient().getResponse(req, res);
        if (!res.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to get file slice: " + res.getServiceError());
            throw new ServiceException(res.getServiceError());
        }
        FileSliceCache.save(getContext(), currentUser, md, slice, res.data.asBytes());
    }

    /**
     * Local metadata is used unless it is missing or still in the CREATED state; in that case it
     * is refreshed from the server. The file must then have a UUID, be committed and have its keys
     * in place. After that, slices are fetched in order from 0, with a progress update after each
     * one.
     */
    public ServiceError downloadFile() {
        FileMetadata md = Files.find(getContext(), fileId);
        if (md == null || md.status.equals(UserFileStatus.CREATED)) {
            Log.d(LogUtil.getTag(), "File not found or being uploaded. Id: " + fileId);
            md = getMetadata();
        }
        Log.d(LogUtil.getTag(), "Has local file metadata: ");
        Log.d(LogUtil.getTag(), md.toJsonString(true));
        // A null UUID is reported with the same not-committed status as the status check below.
        if (md.fileId.asUuid() == null) {
            Log.w(LogUtil.getTag(), "File ID is not available. Upload might be in progress.");
            return ServiceError.FILE_NOT_COMMITTED;
        }
        if (!md.status.equals(UserFileStatus.COMMITTED)) {
            Log.w(LogUtil.getTag(), "File upload is still in progress.");
            return ServiceError.FILE_NOT_COMMITTED;
        }
        ServiceError status = downloadAccessKeys(md);
        if (status != ServiceError.OK) {
            Log.w(LogUtil.getTag(), "Failed to download access key: " + status.getMessage());
            return status;
        }
        // For example, with fileSize 1,200,000 and 3 slices the updates report 524,288, then
        // 1,048,576, then 1,572,864 clamped to 1,200,000. A missing fileSize makes every update 0 of 0.
        long bytesDone = 0;
        long totalBytes = md.fileSize.orElse(0L);
        // A missing slice count is treated as one slice, so slice 0 is still requested.
        long numSlices = md.numSlices.orElse(1L);
        for (long slice = 0; slice < numSlices; slice++) {
            Log.d(LogUtil.getTag(), "Downloading slice: " + slice);
            // Cached slices return at once, so a rerun after a partial download only fetches the
            // missing slices. A failed slice throws and stops the loop with no further updates.
            downloadSlice(md, slice);
            Log.d(LogUtil.getTag(), "Finished downloading slice: " + slice);
            // Each slice holds up to 512 KiB.
            bytesDone += 524288L;
            if (bytesDone > totalBytes) {
                bytesDone = totalBytes;
            }
            // Progress is estimated from the slice count, not from the bytes actually received.
            sendStatusUpdate(ServiceError.OK, totalBytes, bytesDone, null);
        }
        Log.d(LogUtil.getTag(), "Finished downloading all slices.");
        return ServiceError.OK;
    }
}
