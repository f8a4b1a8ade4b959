/*
 * Builds cloak licenses for a web document from a caller-supplied document key and returns them as
 * a string, without writing any file. doWork validates the inputs and resolves the creator's and
 * each recipient's certificate into recipients, guests or failures. It then generates a file id
 * and passes everything to one ClkManager whose createCloakWebLicenses produces the license text.
 * Guests are invited only after licenses are created. A certificate callback lets the manager
 * fetch further certificates by user and version while building.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.compat.function.Function2;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.CreateCloakWebLicensesInput;
import com.ralvadex.service.model.CreateCloakWebLicensesOutput;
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
import java.util.UUID;

public class CreateCloakWebLicensesProcessor extends ServiceProcessor {

	/**
	 * Constructor.
	 * 
	 * @param context Context.
	 */
	public CreateCloakWebLicensesProcessor(final BaseService context) {
		super(context, CreateCloakWebLicensesInput.class, CreateCloakWebLicensesOutput.class);
	}

	@Override
	public ServiceError doWork(final Intent intent, final Model input, final Model output) throws Exception {
		final CreateCloakWebLicensesInput in = (CreateCloakWebLicensesInput) input;
		final CreateCloakWebLicensesOutput out = (CreateCloakWebLicensesOutput) output;

		final String fileName = in.fileName.get();
		final String keyType = in.keyType.get();
		final String key = in.key.get();
		in.passphrase.get();
		final List<String> recipients = in.recipients.orElse(new ArrayList<String>());

		Log.d(LogUtil.getTag(), "recipients: " + recipients.toString());

		// fileName, keyType and key must each be non-null and non-empty, and at least one
		// recipient is required. Otherwise CLIENT_INVALID_INPUT is returned before any certificate
		// lookup.
		if ( ((fileName == null) || TextUtil.isEmpty(fileName)) ||
			 ((keyType	== null) || TextUtil.isEmpty(keyType)) ||
			 ((key == null) || TextUtil.isEmpty(key)) ||
			 recipients.isEmpty() ) {
			Log.w(LogUtil.getTag(), "Input fileName, keyType, key or recipient list missing.");
			return LocalError.CLIENT_INVALID_INPUT;
		}

		final String creator = this.getUserCredential().user.get();
		Log.d(LogUtil.getTag(), "creator: " + creator);
		// This creator lookup sits outside any try, so its exceptions leave doWork unhandled.
		final Certificate creatorCert = ClkCertHelper.getCert(this.getContext(), creator);

		final Map<String, Certificate> recipientCerts = new HashMap<>();
		final List<String> guestUsers = new ArrayList<>();
		final List<String> errUsers = new ArrayList<>();

		// Users not found on the service become guests, and a generic ERROR stops the request with
		// just that user reported. Expired certificates, other service errors and any other
		// exception are collected in errUsers while the loop continues. A null certificate skips
		// the user without recording it.
		for (String user : recipients) {
			try {
				final Certificate cert = ClkCertHelper.getCert(this.getContext(), user);
				if (cert != null) {
					recipientCerts.put(user, cert);
				}
			} catch (ServiceException e) {
				if (e.getServiceError().equals(ServiceError.USER_NOT_FOUND)) {
					guestUsers.add(user);
				} else if (e.getServiceError().equals(ServiceError.ERROR)){
					List<String> failedUsers = new ArrayList<String>();
					failedUsers.add(user);
					out.errorUsers.set(failedUsers);
					Log.w(LogUtil.getTag(), "Failed to get certificate for recipient: " + user, e);
					return ServiceError.GET_RECIPIENT_CERT_ERROR;
				} else if (e.getServiceError().equals(ServiceError.CERTIFICATE_EXPIRED)) {
				    errUsers.add(user);
					Log.w(LogUtil.getTag(), "Expired certificate for recipient: " + user, e);
				} else {
					errUsers.add(user);
					Log.w(LogUtil.getTag(), "Failed to get certificate for recipient: " + user, e);
				}				
			} catch (Exception e) {
				errUsers.add(user);
				Log.w(LogUtil.getTag(), "Failed to get certificate for user: " + user, e);
			}
		}

        if (errUsers.size() > 0) {
            Log.d(LogUtil.getTag(), "errUsers: " + JsonUtil.toJsonString(errUsers));
            out.errorUsers.set(errUsers);
        }
		out.guestUsers.set(guestUsers);

		// The id is placed on the output before the licenses are built and is also passed to the
		// manager.
		final String fileId = UUID.randomUUID().toString();
		out.fileId.set(fileId);

		final ClkManager cm = new ClkManager(this.getContext());

		try {
			final String licenses = cm
					.withCreator(creator, creatorCert)
					.withRecipients(recipientCerts)
					.withGuestUsers(guestUsers)
					.withFileName(fileName)
					.withFileId(fileId)
					.withDocKeyType(keyType)
					.withDocKey(key)
					.withCertProvider(new Function2<String, String, Certificate>() {
						// Lets the manager ask for a specific certificate version of a user while
						// building licenses, beyond the certificates passed in through
						// withRecipients.
						@Override
						public Certificate apply(String user, String certVersion) {
							return ClkCertHelper.getCertNoThrow(CreateCloakWebLicensesProcessor.this.getContext(), user, certVersion).get();
						}
					})
					.createCloakWebLicenses();

			out.licenses.set(licenses);

			// Invitations happen inside the try, so an exception while inviting is also reported
			// as CLIENT_ENCRYPTION_ERROR.
			ClkManager.inviteGuests(this, guestUsers);

			Log.i(LogUtil.getTag(), "Successfully created licenses for cloak web");
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to create licenses: ", e);
			return LocalError.CLIENT_ENCRYPTION_ERROR;
		}

		return ServiceError.OK;
	}

}
