/*
 * Turns either inline text or a file URI into an encrypted .clk file for the signed-in creator and
 * a list of recipients, then records the result and reports it to the service. doWork checks cloak
 * limits first, resolves the source and the destination directory, and sorts recipients by
 * certificate lookup. It then configures one ClkManager through its builder and calls cloak. That
 * same manager instance later supplies the written path and the licenses to upload, so those reads
 * must follow a successful cloak. After that come the database entities, optional deletion of the
 * original, the event and usage posts, and guest invites, with progress updates sent in between.
 */
package com.ralvadex.service.module;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.compat.function.Consumer;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.db.query.CloakFiles;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.CloakFileInput;
import com.ralvadex.service.model.CloakFileOutput;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.event.ClientEventInfo;
import com.ralvadex.ws.client.model.event.PostEventRequest;
import com.ralvadex.ws.client.model.event.PostEventResponse;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloakFileProcessor extends ServiceProcessor {
	public static final String CLOAK_FILE_COUNTER = "cloak_file_counter";

	/**
	 * Constructor.
	 * 
	 * @param context context.
	 */
	public CloakFileProcessor(final BaseService context) {
		super(context, CloakFileInput.class, CloakFileOutput.class);
	}

	/**
	 * doWork reads the creator from getUserCredential(), so this processor depends on a signed-in
	 * session.
	 */
	@Override
	protected boolean sessionRequired() {
		return true;
	}

	/**
	 * Builds a payload keyed by each input property's own name and posts it as a single
	 * "cloak_file" event in one blocking call. A failed response is only logged, so it never
	 * changes doWork's result.
	 */
	private void postEvent(final CloakFileInput in) {
		Map<String, String> pl = new HashMap<String, String>();
		pl.put(in.documentName.name(), in.documentName.get());
		pl.put(in.originalFileUri.name(), in.originalFileUri.get());
		pl.put(in.recipients.name(), in.recipients.asString());

		ClientEventInfo evt = new ClientEventInfo();
		evt.eventName.set("cloak_file");
		evt.payload.set(pl);

		PostEventRequest req = new PostEventRequest(this.getContext());
		req.events.set(Collections.singletonList(evt));

		PostEventResponse resp = new PostEventResponse();
		ApiClient.instance(this.getContext()).getResponse(req, resp);

		if (!resp.isOk()) {
			Log.w(LogUtil.getTag(), "Failed to post cloak_file events" + resp.toJsonString());
		}
	}

	/**
	 * Every failure before the cloak call returns early with an error code. After a successful
	 * cloak the method returns OK even if entity saves, deletion, event or usage posts have
	 * problems, because those steps only log.
	 */
	@Override
	public ServiceError doWork(final Intent intent, final Model input, final Model output) throws Exception {
		final CloakFileInput in = (CloakFileInput) input;
		in.validateProperties();
		// An absent deleteOriginal flag counts as false, so the original is kept.
		final boolean deleteOriginal = in.deleteOriginal.orElse(false);
		final CloakFileOutput out = (CloakFileOutput) output;

		out.share.set(in.share);

		Log.d(LogUtil.getTag(), "check cloak limits");

		final ClkManager cm = new ClkManager(this.getContext());
		if (!cm.checkCloakLimits(this)) {
			return LocalError.CLIENT_CLOAK_LIMIT_EXCEEDED;
		}

		// The manager's current show-app-rate flag is copied to the output before being reset to
		// false on the manager.
		out.showAppRate.set(cm.getShowAppRate());
		cm.setShowAppRate(false);

		final String dataStr = in.text.get();
		// Empty text gives null data, which leaves the URI as the only source. Text is always
		// encoded as UTF-8.
		final byte[] data = TextUtil.isEmpty(dataStr) ? null : dataStr.getBytes(Charset.forName("UTF-8"));
		// A URI on the intent wins over the input's originalFileUri. The input value is used only
		// when intent.getData() is null.
		final Uri originalFileUri = Optional.ofNullable(intent.getData()).orElse(in.originalFileUri.asUri());

		Log.d(LogUtil.getTag(), "Original URI: " + originalFileUri);

		if (TextUtil.isEmpty(dataStr) && originalFileUri == null) {
			Log.w(LogUtil.getTag(), "Original input text and file uri are not provided.");
			return LocalError.CLIENT_IO_EXCEPTION;
		}

		// The "Cloak" document folder is the destination when no destinationDir is given. It is
		// also the folder that decides, further down, whether a kept original is listed.
		final File defaultDir = FileUtil.getDocDir(this.getContext(), "Cloak");
		String destinationDirStr = in.destinationDir.get();
		final File destinationDir;
		if (TextUtil.isEmpty(destinationDirStr)) {
			destinationDirStr = defaultDir.getAbsolutePath();
			destinationDir = defaultDir;
		} else {
			destinationDir = new File(destinationDirStr);
		}

		// The directory is not created here. A missing, non-directory or read-only destination
		// ends the request with CLIENT_IO_EXCEPTION before any certificate lookups.
		if (!destinationDir.exists() || !destinationDir.isDirectory() || !destinationDir.canWrite()) {
			Log.w(LogUtil.getTag(), "Cannot write to " + destinationDirStr);
			return LocalError.CLIENT_IO_EXCEPTION;
		}

		final String creator = this.getUserCredential().user.get();
		// This lookup sits outside any try, so an exception fetching the creator's certificate
		// leaves doWork unhandled.
		final Certificate creatorCert = ClkCertHelper.getCert(this.getContext(), creator);

		final List<String> users = in.recipients.orElse(new ArrayList<String>());
		final Map<String, Certificate> recipients = new HashMap<>();
		final List<String> guestUsers = new ArrayList<>();
		final List<String> errUsers = new ArrayList<>();

		// USER_NOT_FOUND makes the user a guest. ERROR aborts the whole request, with only that
		// user in errorUsers. An expired certificate, any other service error or any other exception
		// puts the user in errUsers and the loop continues. Null certificates drop the user
		// silently. Only users with a certificate become recipients.
		for (String user : users) {
			try {
				final Certificate cert = ClkCertHelper.getCert(this.getContext(), user);
				if (cert != null) {
					recipients.put(user, cert);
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

        // errorUsers is set only when at least one lookup failed, so it stays unset on a clean
        // run.
        if (errUsers.size() > 0) {
            Log.d(LogUtil.getTag(), "errUsers: " + JsonUtil.toJsonString(errUsers));
            out.errorUsers.set(errUsers);
        }
		// The output echoes the full requested list, including guests and users who failed. Only
		// certificate holders go into the recipients map used for cloaking.
		out.recipients.set(users);
		out.guestUsers.set(guestUsers);
		Log.d(LogUtil.getTag(), "guestUsers: " + JsonUtil.toJsonString(guestUsers));

		// documentName is dereferenced by endsWith below, so it must be present.
		final String originalFileName = in.documentName.get();
		final String clkFileName = FileUtil.removeExtension(originalFileName) + ".clk";

		String fixedNameForTxtInput = originalFileName;
		// The .txt suffix is added only for text input. For example, "notes" becomes "notes.txt",
		// "notes.md" becomes "notes.md.txt", and "notes.txt" is unchanged.
		if (!TextUtil.isEmpty(data) && !originalFileName.endsWith(".txt")) {
			fixedNameForTxtInput += ".txt";
			Log.d(LogUtil.getTag(), "Fix text input extension: " + fixedNameForTxtInput);
		}

		// The same id is passed to the cloak, stored as the entity's documentId and sent with the
		// usage counter, which ties the three together.
		final String fileId = UUID.randomUUID().toString(); // new doc id
		try {
			// The creator certificate gets the context before it is handed to the manager for
			// cloaking.
			creatorCert.setKeyContext(this.getContext());
			Log.d(LogUtil.getTag(), "bf clkmanager cloak, creatorCert: " + JsonUtil.toJsonString(creatorCert));
			cm.withCreator(creator, creatorCert)
					.withRecipients(recipients)
					.withGuestUsers(guestUsers)
					.withOriginalData(data)
					.withOriginalFileUri(originalFileUri)
					.withOriginalFileName(fixedNameForTxtInput)
					.withClkFileName(clkFileName)
					.withClkFileDirectory(destinationDir.getAbsolutePath())
					.withFileId(fileId)
					.cloak(this);
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to cloak: ", e);
			Log.w(LogUtil.getTag(), "Failed to cloak: " + (e.getCause() != null ? e.getCause().getMessage() : null));
			// The cause message is matched exactly. "Certificate expired." maps to
			// CLIENT_CERTIFICATE_EXPIRED. "Failed to create license." maps to a keystore-specific
			// error. Anything else, including an exception with no cause, becomes
			// CLIENT_ENCRYPTION_ERROR.
			if ( e.getCause() != null && e.getCause().getMessage() != null && !TextUtil.isEmpty( e.getCause().getMessage()) ) {
				if ( e.getCause().getMessage().equals("Certificate expired.") ) {
					Log.w(LogUtil.getTag(), "Certificate expired");
					return LocalError.CLIENT_CERTIFICATE_EXPIRED;
				} else if ( e.getCause().getMessage().equals("Failed to create license.") ) {
                    
                    boolean isKeyStoreUserManaged = false;
                    boolean isKeyStorePartnerManaged = false;
                    UserProfileInfo user = SettingsManager.getUserProfile(this.getContext());
                    Log.w(LogUtil.getTag(), "Failed to create license. isKeyStoreUserManaged " + isKeyStoreUserManaged);
                    Log.w(LogUtil.getTag(), "Failed to create license. isKeyStorePartnerManaged " + isKeyStorePartnerManaged);
                    // USER or GATEWAY_USER counts as user-managed and CLOAK_PARTNER or
                    // GATEWAY_PARTNER as partner-managed, with user-managed checked first. With no
                    // stored profile both stay false and the generic CLIENT_CLK_CERT_ERROR is
                    // returned.
                    if (user != null) { 
                        isKeyStoreUserManaged = TextUtil.equal(KeystoreType.USER, user.keystore.get()) ||
                            TextUtil.equal(KeystoreType.GATEWAY_USER, user.keystore.get());
                        isKeyStorePartnerManaged = TextUtil.equal(KeystoreType.CLOAK_PARTNER, user.keystore.get()) ||
                                TextUtil.equal(KeystoreType.GATEWAY_PARTNER, user.keystore.get());
                    }

                    if (isKeyStoreUserManaged) {
                        return LocalError.CLIENT_CLK_USER_MANAGED_CERT_ERROR;
                    } else if (isKeyStorePartnerManaged) {
                         return LocalError.CLIENT_CLK_PARTNER_MANAGED_CERT_ERROR;
                    } else {
                        return LocalError.CLIENT_CLK_CERT_ERROR;
                    }
                }
			} 
			return LocalError.CLIENT_ENCRYPTION_ERROR;
		}

		// The path comes from the manager after cloak, not from the directory and file name built
		// above.
		final String path = cm.getClkFilePath();
		out.clkFilePath.set(path);

		// create/send licenses
		ClkManager.uploadLicenses(this, cm.getLicenses());

		// create entity
		final File clkFile = new File(path);

		// An existing row for the same creator and path is reused, so cloaking to the same path
		// again overwrites that row's fields.
		final CloakFile cloakFile = CloakFiles.find(this.getContext(), creator, path).orElse(new CloakFile());
		cloakFile.owner.set(creator);
		cloakFile.user.set(creator);
		cloakFile.createdAt.set(new Date());
		cloakFile.documentId.set(fileId); // doc id of the cloak
		cloakFile.path.set(path);
		cloakFile.originalName.set(fixedNameForTxtInput);
		cloakFile.isCloakFile.set(true);
		// Only users whose certificate was found are stored. Guests and failed users are left out.
		cloakFile.recipients.set(recipients.keySet());
		cloakFile.size.set(clkFile.length());

		// A failed save is only logged, and the request still returns OK.
		if (!QueryHelper.save(this.getContext(), cloakFile)) {
			Log.w(LogUtil.getTag(), "Failed to save cloak file entity.");
		} else {
			Log.d(LogUtil.getTag(), "Cloak file entity saved: " + JsonUtil.toJsonString(cloakFile));
		}

		// data proc counter
		String unencryptedSize = "";
		if (originalFileUri != null) {
			final String filePath = originalFileUri.getPath();
			Log.d(LogUtil.getTag(), "Has original uri path: " + filePath);
			
			final File origFile = new File(filePath);
			unencryptedSize = Long.toString(origFile.length());

			// A kept file-scheme original is listed as a plain, non-cloak entry only when its path
			// starts with the default folder's path. That entry gets its own fresh documentId and
			// the file's last-modified time as createdAt.
			if (!deleteOriginal
					&& originalFileUri.getScheme().startsWith("file")) {
				// check if the original is in the default document folder
				final String docsDir = defaultDir.getPath();
				Log.d(LogUtil.getTag(), "Has default dir path: " + docsDir);
				if (filePath.startsWith(docsDir)) {
					// add original to the list of files
					Log.d(LogUtil.getTag(), "Add original to the list of files.");
					final CloakFile origCloakFile = CloakFiles.find(this.getContext(), creator, filePath).orElse(new CloakFile());

					origCloakFile.owner.set(creator);
					origCloakFile.user.set(creator);
					origCloakFile.createdAt.set(origFile.lastModified());
					origCloakFile.path.set(filePath);
					origCloakFile.originalName.set(fixedNameForTxtInput);
					origCloakFile.isCloakFile.set(false);
					origCloakFile.size.set(origFile.length());
					origCloakFile.documentId.set(UUID.randomUUID().toString());

					if (!QueryHelper.save(this.getContext(), origCloakFile)) {
						Log.w(LogUtil.getTag(), "Failed to save cloak file entry for original.");
					}
				} else {
					Log.d(LogUtil.getTag(), "Skip adding original file to list of files.");
				}
			} else {
				Log.d(LogUtil.getTag(), "Original not given or not a file url: " + originalFileUri);
			}

			// Deletion runs only after the listing branch, which is skipped whenever
			// deleteOriginal is true.
			if (deleteOriginal) {
				deleteOriginalFile(originalFileUri, filePath);
			}
		}

		// Progress is reported as 85, 90 and 95 out of 100 between the final network steps.
		this.sendStatusUpdate(ServiceError.OK, 100, 85, null);

		// post cloak_file event
		this.postEvent(in);

		Log.d(LogUtil.getTag(), "bf postSvcUsage");
		// post svc counter
		ClkManager.postSvcUsage(this, SvcUsageType.CLOAK, fileId, in.documentName.get(), unencryptedSize, in.recipients.asString());

		this.sendStatusUpdate(ServiceError.OK, 100, 90, null);

		// Guest invitations are sent last, after the file, licenses and counters are done.
		ClkManager.inviteGuests(this, guestUsers);

        this.sendStatusUpdate(ServiceError.OK, 100, 95, null);

		return ServiceError.OK;
	}

	/**
	 * Returns true on every path. With a null URI, empty path or no current user it deletes
	 * nothing. Otherwise it deletes through the ContentResolver and then removes any entity stored
	 * for that user and path.
	 */
	private boolean deleteOriginalFile(Uri originalFileUri, String path) {
		Log.d(LogUtil.getTag(), "In deleteOriginalFile uri " + originalFileUri);
		Log.d(LogUtil.getTag(), "In deleteOriginalFile path " + path);
		
		// The user comes from UserCredential.current rather than the processor's session
		// credential.
		final String user = UserCredential.current(this.getContext()).user.get();
		if (originalFileUri == null || TextUtil.isEmpty(path) || TextUtil.isEmpty(user)) {
			Log.d(LogUtil.getTag(), "In deleteOriginalFile Path/user cannot be empty");
			return true;
		}

		final ContentResolver contentResolver = this.getContext().getContentResolver();
		contentResolver.delete(originalFileUri, null, null);

		CloakFiles.find(this.getContext(), user, path).ifPresent(new Consumer<CloakFile>() {
			@Override
			public void accept(CloakFile t) {
				QueryHelper.delete(CloakFileProcessor.this.getContext(), t);
			}
		});

  		return true;
	}
}
