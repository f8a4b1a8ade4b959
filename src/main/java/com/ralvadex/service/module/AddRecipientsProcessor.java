/*
 * Adds recipients to an existing cloaked file, which is looked for by name in the app's Cloak
 * document directory. Each recipient's certificate is fetched first: found certificates go to
 * ClkManager, unknown users are passed on as guests, and failures are reported in errorUsers.
 * ClkManager then updates the file, after which service usage is posted and guests are invited. A
 * recipient failing with the generic ERROR aborts the whole call before ClkManager runs.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.compat.function.Function2;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.License;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.AddRecipientsInput;
import com.ralvadex.service.model.AddRecipientsOutput;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddRecipientsProcessor extends ServiceProcessor {

    public AddRecipientsProcessor(BaseService context) {
        super(context, AddRecipientsInput.class, AddRecipientsOutput.class);
    }

    @Override
    public ServiceError doWork(final Intent i, final Model request, final Model response) throws Exception {
        final AddRecipientsInput input = (AddRecipientsInput) request;
        final AddRecipientsOutput output = (AddRecipientsOutput) response;


        // The Intent's data uri is a second source for the file; ClkManager receives both the uri
        // and the path.
        final Uri clkFileUri = i.getData();
        String clkPath = input.clkFilePath.get();
        Log.d(LogUtil.getTag(), "clkPath: " + clkPath);

        // Only the last path segment is kept, e.g. "/storage/x/report.clk" gives "report.clk";
        // with no slash, lastIndexOf returns -1 and the whole string is kept.
        String fileName = clkPath.substring(clkPath.lastIndexOf("/") + 1);
        Log.d(LogUtil.getTag(), "fileName: " + fileName);

        final String dir = FileUtil.getDocDir(getContext(), "Cloak").getAbsolutePath();
        Log.d(LogUtil.getTag(), "dir: " + dir);

        // The caller's directory is discarded, so the example becomes dir + "/report.clk".
        clkPath = dir + "/" + fileName;
        Log.d(LogUtil.getTag(), "clkPath 2: " + clkPath);

        // The clk file is updated with the new recipients
        List<String> recipients = input.recipients.orElse(new ArrayList<String>());
        Log.d(LogUtil.getTag(), "recipients: " + recipients.toString());

        // The call needs a file source (uri or path) and at least one recipient; an absent
        // recipient list becomes empty and fails here.
        if ((null == clkFileUri && TextUtil.isEmpty(clkPath)) || recipients.isEmpty()) {
            Log.w(LogUtil.getTag(), "Input clk url/path or recipient list missing.");
            return LocalError.CLIENT_INVALID_INPUT;
        }

        // The signed-in user is the creator, whose own certificate ClkManager needs alongside the
        // recipients'; a failure fetching it is not caught and leaves doWork.
        String creator = getUserCredential().user.get();
        Log.d(LogUtil.getTag(), "creator: " + creator);
        Certificate creatorCert = ClkCertHelper.getCert(getContext(), creator);

        final Map<String, Certificate> recipientCerts = new HashMap<>();
        List<String> guestUsers = new ArrayList<>();
        List<String> errorUsers = new ArrayList<>();


        // Attempt to retrieve the certificates of all recipients.
        // Add the recipients who were successfully retrieved to the map 'recipientCerts'.
        // Recipients not found are added to the list 'guestUsers'.
        // Recipients with an expired certificate or another failure are added to
        // the list 'errorUsers', which is returned in the output.
        for (String recipient : recipients) {
            try {
                Certificate cert = ClkCertHelper.getCert(getContext(), recipient);
                if (cert != null) {
                    recipientCerts.put(recipient, cert);
                }
            } catch (ServiceException e) {
                // Unknown users are not errors: they are collected as guests, handed to ClkManager
                // as guest users and invited after the update.
                if (e.getServiceError().equals(ServiceError.USER_NOT_FOUND)) {
                    guestUsers.add(recipient);
                } else if (e.getServiceError().equals(ServiceError.ERROR)) {
                    // The generic ERROR stops the loop at once; errorUsers in the output holds
                    // only this recipient, not any collected earlier, and ClkManager is never
                    // called.
                    List<String> errUsers = new ArrayList<>();
                    errUsers.add( recipient );
                    output.errorUsers.set( errUsers );
                    Log.w(LogUtil.getTag(), "Failed to get certificate for recipient: " + recipient, e);
                    return ServiceError.GET_RECIPIENT_CERT_ERROR;
                } else if (e.getServiceError().equals(ServiceError.CERTIFICATE_EXPIRED)) {
                    // Expired certificates and other service errors only exclude the recipient;
                    // the loop continues.
                    errorUsers.add(recipient);
                    Log.w(LogUtil.getTag(), "Expired certificate for recipient: " + recipient, e);
                } else {
                    errorUsers.add(recipient);
                    Log.w(LogUtil.getTag(), "Failed to get certificate for recipient: " + recipient, e);
                }
            } catch (Exception e) {
                // Non-service exceptions are handled like other failures: the recipient is skipped
                // and reported.
                errorUsers.add(recipient);
                Log.w(LogUtil.getTag(), "Failed to get certificate for user: " + recipient, e);
            }
        }

        // Recipients in errorUsers are in neither recipientCerts nor guestUsers, so the update
        // goes ahead without them; errorUsers is set only when non-empty, guestUsers always.
        if (errorUsers.size() > 0) {
            Log.d(LogUtil.getTag(), "errUsers: " + JsonUtil.toJsonString(errorUsers));
            output.errorUsers.set( errorUsers );
        }
        output.guestUsers.set( guestUsers );

        final ClkManager clkManager = new ClkManager(getContext());
        try {
            // ClkManager is configured step by step and addRecipients runs last, returning a list
            // of licenses.
            List<License> licenses = clkManager
                    .withCreator(creator, creatorCert)
                    .withRecipients(recipientCerts)
                    .withGuestUsers(guestUsers)
                    .withClkFileUri(clkFileUri)
                    .withClkFilePath(clkPath)
                    .withCertProvider(new Function2<String, String, Certificate>() {
                        @Override
                        public Certificate apply(String userId, String certId) {
                            // Lets ClkManager look up a specific certificate by user id and cert
                            // id, unwrapping the value getCertNoThrow returns.
                            return ClkCertHelper.getCertNoThrow(getContext(), userId, certId).get();
                        }
                    })
                    .addRecipients();
            Log.i(LogUtil.getTag(), "Successfully added recipients");
            // Usage is posted and guests invited only when at least one license came back; the
            // first license supplies the resource id and name, and the recipient list is sent in
            // string form.
            if (licenses.size() > 0) {
                License license = licenses.get(0);
                ClkManager.postSvcUsage(this, SvcUsageType.ADD_RECIPIENTS, license.getResourceId(),
                        license.getResourceName(), null, input.recipients.asString());
                ClkManager.inviteGuests(this, guestUsers);
            }
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to add recipients: ", e);
            // Any exception from the update, the usage post or the guest invites maps to
            // CLIENT_ENCRYPTION_ERROR, even when addRecipients itself had already succeeded.
            return LocalError.CLIENT_ENCRYPTION_ERROR;
        }


        return ServiceError.OK;
    }

}
