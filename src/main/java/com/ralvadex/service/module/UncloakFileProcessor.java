/*
 * Restores the original file from a cloak file given by the intent's data URI. It first configures
 * ClkManager with the destination directory, original path, certificate provider and a license
 * provider for the current user. Each kind of failure from uncloak is mapped to its own
 * LocalError. When no usable license is found, the source cloak file may be copied into the app's
 * Cloak document directory. The matching license is then returned in the output. On success the
 * restored file is recorded in the app database and the output names are filled. An event, a
 * 90-of-100 progress update and a service-usage entry are then posted in that order.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.cloak.ClkFile;
import com.ralvadex.cloak.ClkManager;
import com.ralvadex.crypto.License;
import com.ralvadex.crypto.Signer;
import com.ralvadex.db.query.CloakFiles;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.helper.LicenseSvcHelper;
import com.ralvadex.service.model.UncloakFileInput;
import com.ralvadex.service.model.UncloakFileOutput;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.event.ClientEventInfo;
import com.ralvadex.ws.client.model.event.PostEventRequest;
import com.ralvadex.ws.client.model.event.PostEventResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UncloakFileProcessor
        extends ServiceProcessor {
    /**
     * Set in doWork from the input and later reused as the progress message. It holds the last
     * processed input on this instance.
     */
    public String fileName;

    public UncloakFileProcessor(BaseService context) {
        super(context, UncloakFileInput.class, UncloakFileOutput.class);
    }

    /**
     * Sends one "uncloak_file" event whose payload is keyed by the input property names plus
     * "uri". A response that is not OK is only logged, and doWork still returns OK.
     */
    private void postEvent(Uri fileUri, UncloakFileInput input) {
        Map<String, String> eventPayload = new HashMap<>();
        eventPayload.put(input.originalFilePath.name(), input.originalFilePath.get());
        eventPayload.put("uri", fileUri.toString());
        eventPayload.put(input.destinationDir.name(), input.destinationDir.get());

        ClientEventInfo eventInfo = new ClientEventInfo();
        eventInfo.eventName.set("uncloak_file");
        eventInfo.payload.set(eventPayload);

        PostEventRequest request = new PostEventRequest(getContext());
        request.events.set(Collections.singletonList(eventInfo));

        PostEventResponse response = new PostEventResponse();
        ApiClient.instance(getContext()).getResponse(request, response);
        if (!response.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to post cloak_file events" + response.toJsonString());
        }
    }

    @Override
    public ServiceError doWork(Intent intent, Model input, Model result) throws Exception {
        UncloakFileInput in = (UncloakFileInput) input;
        UncloakFileOutput out = (UncloakFileOutput) result;

        Log.d(LogUtil.getTag(), "UncloakFileProcessor fileName p "+ in.fileName.get());
        // The name is copied to the output before any check, so the output carries it even when a
        // later step returns an error.
        fileName = in.fileName.get();
        out.fileName.set(fileName);
        Log.d(LogUtil.getTag(), "UncloakFileProcessor fileName r "+ out.fileName.get());

        // Checked before the URI, so a missing login fails with CLIENT_NO_CREDENTIAL even when the
        // URI is also missing.
        String currentUser = getCurrentUser();
        Uri uri = intent.getData();    // The passed in Uri to the cloak file.
        if (uri == null) {
            Log.w(LogUtil.getTag(), "Input intent data (uri) cannot be null");
            return LocalError.CLIENT_INVALID_INPUT;
        }
        out.uri.set(uri.toString());

        String path = in.originalFilePath.get();
        // Without a destinationDir the app's "Cloak" document directory is used, so dir is
        // normally non-empty.
        String dir = in.destinationDir.orElse(FileUtil.getDocDir(getContext(), "Cloak").getAbsolutePath());
        String name = in.fileName.get();

        Log.d(LogUtil.getTag(), "Uncloaking. path=" + path + ", dir=" + dir + ", fileName=" + name + ", clk uri="+ uri);
        // Input is rejected only when both values are empty. Given the default above, this happens
        // only if destinationDir is present but empty and path is empty too.
        if (TextUtil.isEmpty(path) && TextUtil.isEmpty(dir)) {
            Log.w(LogUtil.getTag(), "Either path or dir must be given.");
            return LocalError.CLIENT_INVALID_INPUT;
        }

        ClkManager clkManager = new ClkManager(getContext());
        try {
            Log.d(LogUtil.getTag(), "In UncloakFileProcessor doWork Uri: "+ uri);

            // The processor itself is passed to uncloak. The license provider is bound to the
            // current user, so only licenses for that user are offered.
            clkManager.withClkFileUri(uri)
                    .withOriginalDirectory(dir)
                    .withOriginalFilePath(path)
                    .withCertProvider(ClkCertHelper.certProvider(getContext()))
                    .withLicenseProvider(LicenseSvcHelper.recipientLicenseProvider(getContext(), currentUser))
                    .uncloak(this);
        } catch (ClkFile.UnsupportedVersionException e) {
            // The specific cloak-file exceptions are caught before the generic ServiceException
            // and Exception handlers. Each one therefore keeps its own error code.
            Log.w(LogUtil.getTag(), "Cloak file version higher than supported in this app.");
            return LocalError.CLIENT_CLOAK_FILE_VERSION_TOO_RECENT;
        } catch (ClkFile.InvalidCloakFileException e) {
            Log.w(LogUtil.getTag(), "Not a valid cloak file.");
            return LocalError.CLIENT_INVALID_CLOAK_FILE;
        } catch (ClkManager.LicenseNotFoundException e) {
            // Pick the last license whose creator is also its recipient.
            License failedLic = null;
            // The loop has no break, so the last match wins. For example, licenses [A by bob for
            // bob, B by ann for ann] pick B.
            for (License lic : clkManager.getLicenses()) {
                if (lic.getCreatorUsername().equals(lic.getRecipientUsername()))
                    failedLic = lic;
            }

            if (failedLic == null) {
                Log.w(LogUtil.getTag(), "No license found in the cloak file?");
            } else {
                // save original (not uncloaked) clk file to app
                StringBuffer files_path = new StringBuffer("files_cloak");
                Log.d(LogUtil.getTag(), "In UncloakFileProcessor doWork uri.getPath "+ uri.getPath());
                // A URI whose path already contains "files_cloak" is not copied again. For any
                // other URI, a copy is saved with the license creator as owner.
                if (!uri.getPath().contains(files_path)) {
                    Log.d(LogUtil.getTag(), "In UncloakFileProcessor, saving origclkFile");

                    saveOrigClkFileToApp(
                            uri,
                            failedLic.getCreatorUsername(),
                            currentUser,
                            failedLic.getResourceName(),
                            failedLic.getCreation()
                    );

                }

                // The chosen license is returned in the output, even though the result is an
                // error.
                out.license.set(failedLic);   // Returns the license to the caller
                Log.w(LogUtil.getTag(), "Failed to uncloak since there's no suitable license.", e);
            }

            // The same error is returned whether or not a matching license was found, and whether
            // or not the copy succeeded.
            return LocalError.CLIENT_LICENSE_NOT_FOUND;
        } catch (ServiceException e) {
            Log.w(LogUtil.getTag(), "Failed to uncloak.", e);
            return e.getServiceError();
        } catch (Signer.SignerException e) {
            Log.w(LogUtil.getTag(), "Failed to uncloak. SignerException class");
            return LocalError.CLIENT_UNCLOAK_SIGNATURE_ERROR;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to uncloak. Exception class "+ e.getClass());
            Log.w(LogUtil.getTag(), "Failed to uncloak.", e);
            return LocalError.CLIENT_UNCLOAK_ERROR;
        }

        // Save to app database
        long size = saveUncloakedFileToApp(clkManager, currentUser);

        // If no file name was given, derive it from the original name
        if (out.fileName== null || TextUtil.isEmpty(out.fileName.get())) {
            Log.d(LogUtil.getTag(), "In UncloakFileProcessor, r.fileName is empty");
            // Used only when the input gave no file name. The name is derived from the original
            // file name reported by ClkManager.
            String clkNameFromFileName = FileUtil.getClkNameFromFileName(clkManager.getOriginalFileName());
            Log.d(LogUtil.getTag(), "In UncloakFileProcessor, clkName "+ clkNameFromFileName);
            out.fileName.set(clkNameFromFileName);
        }
        // Always filled from ClkManager, independent of the name chosen above.
        out.origFileName.set(clkManager.getOriginalFileName());
        // Post event
        postEvent(uri, in);
        // Reports 90 of 100 with the input file name as message. process() marks completion
        // afterwards.
        sendStatusUpdate(ServiceError.OK, 100, 90, fileName);

        // Post service usage
        ClkManager.postSvcUsage(this, SvcUsageType.UNCLOAK, clkManager.getFileId(), in.fileName.get(), Long.toString(size), null);

        return ServiceError.OK;
    }

    /**
     * Reuses the row for this user and path if one exists, so repeated uncloaks update one row
     * instead of adding another. Every field is overwritten, including a fresh documentId on each
     * save. A failed save is only logged. The returned file length is used as the size in the
     * service-usage entry.
     */
    private long saveUncloakedFileToApp(ClkManager mgr, String user) {
        File origFile = new File(mgr.getOriginalFilePath());
        CloakFile cloakFile = CloakFiles.find(getContext(), user, mgr.getOriginalFilePath()).orElse(new CloakFile());
        // The current user is both owner and user of the restored file, unlike an imported cloak
        // file, whose owner is the license creator.
        cloakFile.owner.set(user);
        cloakFile.user.set(user);
        cloakFile.createdAt.set(new Date());
        cloakFile.path.set(mgr.getOriginalFilePath());
        cloakFile.originalName.set(mgr.getOriginalFileName());
        cloakFile.isCloakFile.set(false);    // The file is no longer in protected .clk format
        cloakFile.size.set(origFile.length());
        cloakFile.documentId.set(UUID.randomUUID().toString());

        if (!QueryHelper.save(getContext(), cloakFile)) {
            Log.w(LogUtil.getTag(), "Failed to save cloak file entity.");
        } else {
            Log.d(LogUtil.getTag(), "Cloak file entity saved: " + JsonUtil.toJsonString(cloakFile));
        }

        // File.length gives 0 if the restored file does not exist at this path.
        return origFile.length();
    }

    /**
     * Copies the source cloak file into the app's Cloak document directory and records it. The
     * file name is resourceName with its extension removed and ".clk" added. The row's owner is
     * the license creator, its user is the current user, and its creation time is the license's.
     * Every failure here is only logged and never changes doWork's result.
     */
    private void saveOrigClkFileToApp(Uri originalUri, String creator, String user, String resourceName,  Date createdAt) {
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp originalUri "+ originalUri);
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp originalUri scheme "+ originalUri.getScheme());
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp originalUri path "+ originalUri.getPath());
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp resourceName "+ resourceName);
        String file_extension = ".clk";
        String file_name = FileUtil.removeExtension(resourceName);
        String fileName = file_name + file_extension;
        File docDir = FileUtil.getDocDir(getContext(), "Cloak", false);
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp originalUri outPath "+ docDir);
        File outPath = new File(docDir, fileName);
        // Logged before the copy, so this shows the size of any file already at that name, or 0 if
        // there is none.
        Log.d(LogUtil.getTag(), "saveOrigClkFileToApp size "+ outPath.length());

        try {
            // The path is checked before any stream is opened. A name that resolves outside docDir
            // writes nothing and saves no row. For example, with docDir /d/Cloak and a resource
            // name of "../x.pdf", the target resolves to /d/x.clk and is skipped.
            if (!isInsideDir(docDir, outPath)) {
                Log.w(LogUtil.getTag(), "Imported clk file name resolves outside the document directory: " + resourceName);
                return;
            }

            // Both streams are closed by try-with-resources even when a read or write fails. Such
            // a failure jumps to the IOException handler before any metadata is saved.
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(originalUri);
                 OutputStream outputStream = new FileOutputStream(outPath)) {

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until read returns no bytes.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();
            }

            // Save metadata
            CloakFile cloakFile = CloakFiles.find(getContext(), user, outPath.getPath()).orElse(new CloakFile());
            cloakFile.owner.set(creator);
            cloakFile.user.set(user);
            // The license's creation time is stored, not the import time.
            cloakFile.createdAt.set(createdAt);
            cloakFile.path.set(outPath.getPath());
            cloakFile.originalName.set(resourceName);
            cloakFile.isCloakFile.set(true);
            cloakFile.size.set(outPath.length());
            // A new documentId is generated even when an existing row for this path is updated.
            cloakFile.documentId.set(UUID.randomUUID().toString());
            if (!QueryHelper.save(getContext(), cloakFile)) {
                Log.w(LogUtil.getTag(), "Failed to save imported clk file.");
            }

        } catch (IOException e) {
            // Write or path-resolution failures are only logged.
            Log.e(LogUtil.getTag(), "Imported clk file write failed: "+e.toString());
        }
    }

    /**
     * Canonical paths resolve "..", so the comparison uses the real location. A separator is
     * appended to the base before the prefix test, so for base /d/Cloak the file /d/Cloak2/f.clk
     * is rejected while /d/Cloak/f.clk is accepted.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
}
