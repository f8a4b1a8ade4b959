/*
 * Runs the flow that cloaks one file and shares it, either from another app's share intent or from
 * an internal intent that names a Mode. onCreate reads the file URI, mode, name and owner account,
 * restoring saved values when recreated. setupWidgets then shows the name/owner fragment or the
 * photo preview fragment, or opens the recipient-type chooser. Picker results arrive in
 * onActivityResult and go to the fragment of the current mode. initiateCloak collects recipients
 * and a preview path and calls CloakHelper.cloakFile, whose output comes back to handleCloak,
 * which reports results and closes the activity on success.
 */
package com.ralvadex.cloak.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.cloak.contact.CompanyGroupActivity;
import com.ralvadex.cloak.contact.CompanyUserActivity;
import com.ralvadex.cloak.contact.PersonalGroupActivity;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.cloak.utils.CloakHelper;
import com.ralvadex.cloak.utils.LoginHelper;
import com.ralvadex.cloak.utils.Utils;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.AddRecipientsInput;
import com.ralvadex.service.model.AddRecipientsOutput;
import com.ralvadex.service.model.CloakFileOutput;
import com.ralvadex.storage.local.FileUtils;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.ui.contact.CheckableContactsListFragment;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mode is fixed in onCreate and decides which fragment is shown, where picker and dialog
 * results go, and how recipients are gathered for cloaking.
 */
public class CloakShareActivity extends CloakActivity {

    // saved state keys

	private static final String SAV_STAGE = "stage";
	private static final String SAV_NAME = "name";
	/**
	 * onSaveInstanceState writes the three account keys only in EXTERNAL_SHARE mode, so in other
	 * modes they read back as null after recreation.
	 */
	private static final String SAV_ACCOUNT = "account";
	private static final String SAV_ACCOUNTS = "accounts";
	private static final String SAV_ACTIVE = "active";

	/**
	 * onClick has its own branch only for TAG_NO_LOGIN, TAG_NO_FACEBOOK and TAG_GET_EMAIL; a
	 * dialog with any other tag just has all dialogs dismissed.
	 */
	static final String TAG_ERROR = "error";
	static final String TAG_GET_EMAIL = "get_email";
	static final String TAG_CLOAK = "cloaking_dialog";
	static final String TAG_NO_LOGIN = "no_login_error";
	static final String TAG_NO_FACEBOOK = "no_facebook_app";
	static final String TAG_LOGOUT = "logout";
	static final String TAG_LOGIN = "login";
	static final String TAG_LOGIN_ERROR = "login_error";

	static final int MENU_ADD_PERSON = 1;
	static final int MENU_DONE = 2;

	/**
	 * onCreate reads these extras only when the launching intent is not ACTION_SEND; EX_MODE must
	 * hold the name of a Mode constant.
	 */
	public static final String EX_MODE = "ex_mode";
	public static final String EX_FILENAME = "ex_filename";
	public static final String EX_FROM_CAMERA = "ex_from_camera";
	public static final String EX_RECIPIENTS = "ex_recipients";

	/**
	 * setupWidgets looks fragments up by these tags, so fragments that the fragment manager
	 * restores after recreation are reused rather than added a second time.
	 */
	private static final String FRAG_NAME_OWNER = "f_name_owner";
	private static final String FRAG_RECIPIENTS = "f_recipients";
	private static final String FRAG_PREVIEW = "f_preview";
	private static final String FRAG_UPLOAD = "f_upload";
	/**
	 * Request code of the LoginActivity started from the TAG_NO_LOGIN dialog; an OK result resumes
	 * cloaking in onActivityResult.
	 */
	private static final int CODE_LOGIN = 2;

	/**
	 * The signed-in user at a fresh start; done() and initiateCloak compare it with account, which
	 * setAccount may change, to tell whether the owner differs from the signed-in user.
	 */
	private String activeAccount;
	private ArrayList<String> accounts = new ArrayList<>();

	/**
	 * Used both as the permission request code and as the selector in showPhoneContactScreen.
	 */
	public static final int PERMISSIONS_REQUEST_CONTACTS_GROUPS = 5;

	/**
	 * getIntent stores the constant's name (the default toString of an enum), and getMode reverses
	 * it with valueOf, which throws if the extra is missing or is not a constant name.
	 */
	public enum Mode {
		EXTERNAL_SHARE, CLOAK_SHARE, ADD_RECIPIENTS, CLOAK_PHOTO;

		public Intent getIntent(Context x) {
			Intent i = new Intent(x, CloakShareActivity.class).putExtra(EX_MODE, toString());
			return i;
		}

		public static Mode getMode(Intent i) {
			String s = i.getStringExtra(EX_MODE);
			return Mode.valueOf(s);
		}
	}

	/**
	 * Each constant's name() is the bundle key of a fragment argument set in showPreviewScreen and
	 * showNameOwnerScreen.
	 */
	public enum Args {ARG_MODE, ARG_FILENAME, ARG_ACCOUNT, ARG_ACCOUNTS, ARG_PATH, ARG_URI, ARG_PREVIEW }

	/**
	 * initiateCloak uses a preview path only in CLOAK_PHOTO mode while the stage is NAME;
	 * showPreviewScreen resets the stage to NAME.
	 */
	public enum Stage {
		NAME, UPLOAD
	}

	//Manages different stages
	private Stage stage;

	private String fileName;
	private Mode mode;
	private String account;
	private String mFilePath;

	NameOwnerFragment mNameOwnerFragment;
	CheckableContactsListFragment mRecipientsFragment = null;
	CloakPhotoFragment mPreviewScreen;
	Fragment mUploadScreen;

	private Boolean fromCamera = false;
	private Uri fileUri;
	/**
	 * Set by handleChooseRecipientType; when true, cancelling the recipient-type chooser closes
	 * this activity, because in that case it only exists to launch the chooser.
	 */
	private Boolean fromAddRecipients = false;

	/**
	 * Filled from EX_RECIPIENTS and later passed to Utils.shareFile in handleCloak; the recipients
	 * parameter of initiateCloak shadows this field.
	 */
	private ArrayList<String> recipients = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloak_share_activity);

		Intent i = getIntent();
		String action = i.getAction();

		// Another app shares the file through EXTRA_STREAM; without a URI there is nothing to
		// cloak, so the user gets a toast and the activity closes.
		if (Intent.ACTION_SEND.equals(action)) {
			fileUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
			mode = Mode.EXTERNAL_SHARE;

			if (fileUri == null) {
				Dialogs.showToast(this, R.string.error_file_access);
				finish();
				return;
			}
		} else {
			// An internal launch carries the URI as intent data, plus the mode, optional name,
			// camera flag and recipients as extras.
			fileUri = i.getData();
			mode = Mode.getMode(i);
			fileName = i.getStringExtra(EX_FILENAME);
			fromCamera = i.getBooleanExtra(EX_FROM_CAMERA, false);
			recipients = i.getStringArrayListExtra(EX_RECIPIENTS);
		}

		Log.d(LogUtil.getTag(), "Has file URI: " + fileUri);
		// The resolved path supplies the default file name, is passed to the fragments and the
		// recipient chooser, and is deleted after a successful cloak.
		mFilePath = FileUtils.getPath(this, fileUri);
		Log.d(LogUtil.getTag(), "In CloakShareActivity mFilePath: " + mFilePath);

		// Saved values override the extras read above; a missing stage falls back to NAME.
		if (savedInstanceState != null) {
			fileName = savedInstanceState.getString(SAV_NAME);
			account = savedInstanceState.getString(SAV_ACCOUNT);
			activeAccount = savedInstanceState.getString(SAV_ACTIVE);
			accounts = savedInstanceState.getStringArrayList(SAV_ACCOUNTS);

			String s = savedInstanceState.getString(SAV_STAGE);
			stage = s == null ? Stage.NAME : Stage.valueOf(s);
		} else {
			stage = Stage.NAME;
			// A fresh start owns the share by the signed-in user, if any.
			account = activeAccount = UserCredential.current(this).user.get();
			// On a fresh start the owner list holds just the signed-in account.
			accounts.add(account);

			// A name passed as an extra wins; otherwise the base name of the path is used, and any
			// exception while deriving it leaves the name null.
			try {
				if (TextUtil.isEmpty(fileName)) {
					fileName = FileUtil.basename(mFilePath);
				}
			} catch (Exception e) {
				fileName = null;
			}
		}

		// An external share needs a signed-in owner; otherwise the login screen opens and this
		// activity finishes, so the share is not resumed after login.
		if (mode == Mode.EXTERNAL_SHARE && TextUtils.isEmpty(account)) {
			Intent x = new Intent(this, LoginActivity.class);
			startActivity(x);
			finish();
			return;
		}

		setupWidgets();
	}

	@Override
	protected void onActivityResult(int req, int res, Intent i) {
		super.onActivityResult(req, res, i);
		// Request codes are set by the startActivityForResult calls in this activity: login,
		// recipient-type chooser and the three recipient pickers.
		switch (req) {
			case CODE_LOGIN:
                // After a successful login, cloaking starts with no secure toast and no preview
                // URI.
                if (res == RESULT_OK)
                    initiateCloak(false, null);
				break;

			// The result of ChooseRecipientTypeActivity, opened by handleChooseRecipientType.
			case CloakConstants.REQ_CHOOSE_RECIPIENT_TYPE:
				Log.d(LogUtil.getTag(), "Returned from add recipients");
				// Cancelling ends the activity only when it was opened just for the chooser
				// (ADD_RECIPIENTS); in other modes the current screen stays.
				if (res == RESULT_OK && i != null)
					startAddRecipients(i);
				else {
					Log.d(LogUtil.getTag(), "Add recipients cancelled");
					if (fromAddRecipients) {
						Log.d(LogUtil.getTag(), "In onActivityResult REQ_CHOOSE_RECIPIENT_TYPE");
						onBackPressed();
						finish();
					}
				}
				break;

			// These three come from the phone-group, company-user and company-group pickers.
			// Results are routed only to the fragment of the current mode, so EXTERNAL_SHARE
			// receives none of them.
			case CloakConstants.REQ_CHOOSE_CONTACT:
				Log.d(LogUtil.getTag(), "mode: " + mode);
				if (res == RESULT_OK && i != null) {
					// The picker returns its chosen members under this key; CLOAK_PHOTO and
					// CLOAK_SHARE each pass them to their own fragment.
					ArrayList selectedRecipients =
							i.getParcelableArrayListExtra("ex_selected_members");
					if (mode == Mode.CLOAK_PHOTO && mPreviewScreen != null)
						mPreviewScreen.showRecipientsAdded(selectedRecipients);

					if (mode == Mode.CLOAK_SHARE && mNameOwnerFragment != null)
						mNameOwnerFragment.showRecipientsAdded(selectedRecipients);
				} else
					Log.d(LogUtil.getTag(), "Sharing to user cancelled.");
				break;

			case CloakConstants.REQ_CHOOSE_COMPANY_USER:
				if (res == RESULT_OK && i != null) {
					if (mode == Mode.CLOAK_PHOTO && mPreviewScreen != null)
						mPreviewScreen.startAddCompanyUserRecipients(i);
					if (mode == Mode.CLOAK_SHARE && mNameOwnerFragment != null)
						mNameOwnerFragment.startAddCompanyUserRecipients(i);
				} else
					Log.d(LogUtil.getTag(), "Sharing to company user cancelled.");
				break;

			case CloakConstants.REQ_CHOOSE_COMPANY_GROUP:
				if (res == RESULT_OK && i != null) {
					if (mode == Mode.CLOAK_PHOTO && mPreviewScreen != null)
						mPreviewScreen.startAddCompanyGroupRecipients(i);
					if (mode == Mode.CLOAK_SHARE && mNameOwnerFragment != null)
						mNameOwnerFragment.startAddCompanyGroupRecipients(i);
				} else
					Log.d(LogUtil.getTag(), "Sharing to company group cancelled.");
				break;

		}
	}

	/**
	 * Builds an add-recipients request from the chooser result and starts it as a background
	 * operation. For example, a result with path p and users {"a","b"} yields a two-item list sent
	 * with p. An empty selection or an empty path returns early and leaves the activity open.
	 */
	private void startAddRecipients(Intent i) {
		String clkFilePath = i.getStringExtra("ex_clk_file_path");
		Log.d(LogUtil.getTag(), "Has clk file path: " + clkFilePath);

		String[] selectedUsers =
				i.getStringArrayExtra("ex_selected_recipients");
		if (selectedUsers==null || selectedUsers.length <= 0) {
			Log.i(LogUtil.getTag(),"No selected users.");
			return;
		} else if  (TextUtil.isEmpty(clkFilePath)) {
			Log.w(LogUtil.getTag(),"No clk file path! FIXME!!!");
			return;
		}

		List<String> recipients = new ArrayList<>(selectedUsers.length);

		for (String recipient : selectedUsers)
			recipients.add(recipient);

		Log.d(LogUtil.getTag(), "Has recipients: " + JsonUtil.toJsonString(recipients));

		AddRecipientsInput in = new AddRecipientsInput();
		in.clkFilePath.set(clkFilePath);
		in.recipients.set(recipients);

		// The activity finishes right after starting the operation rather than waiting for it.
		BaseOperations.ADD_RECIPIENTS.start(this, in);
		finish();
	}

	/**
	 * Only an OK result is acted on here: users who could not be added are passed to
	 * ClkManager.handleErrRecipients.
	 */
	@ResponseHandler(AddRecipientsOutput.class)
	public void handleAddRecipientResponse(Intent i, AddRecipientsOutput out) {
		Log.d(LogUtil.getTag(), "In CloakShareActivity handleAddRecipientResponse");
		ServiceError err = OperationHelper.getServiceError(i, null);
		if (err.equals(ServiceError.OK))
			ClkManager.handleErrRecipients(this, out.errorUsers.get());
	}

	/**
	 * Fragments are created only when none was restored by tag, so recreation does not stack a
	 * second copy. ADD_RECIPIENTS shows no fragment and goes straight to the recipient-type
	 * chooser.
	 */
	private void setupWidgets() {
		FragmentManager fm = getSupportFragmentManager();

		mNameOwnerFragment = (NameOwnerFragment) fm.findFragmentByTag(FRAG_NAME_OWNER);
		mRecipientsFragment =
				(CheckableContactsListFragment) fm.findFragmentByTag(FRAG_RECIPIENTS);
		mPreviewScreen = (CloakPhotoFragment) fm.findFragmentByTag(FRAG_PREVIEW);

		if (mNameOwnerFragment == null && mRecipientsFragment == null && mPreviewScreen == null) {
			switch (mode) {
				case CLOAK_SHARE:
				case EXTERNAL_SHARE:
					showNameOwnerScreen(true);
					break;
				case CLOAK_PHOTO:
					showPreviewScreen(true);
					break;
				case ADD_RECIPIENTS:
					mode = Mode.ADD_RECIPIENTS;
					handleChooseRecipientType(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Going back can change the visible fragment, so the options menu is rebuilt.
		super.onBackPressed();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty name is not saved, so after recreation fileName reads back as null.
		if (!TextUtils.isEmpty(fileName))
			outState.putString(SAV_NAME, fileName);

		switch (mode) {
			case EXTERNAL_SHARE:
				outState.putString(SAV_ACCOUNT, account);
				outState.putString(SAV_ACTIVE, activeAccount);
				outState.putStringArrayList(SAV_ACCOUNTS, accounts);
				break;
		}
	}

	/**
	 * Passes this file's path as the clk file path; the chooser's result returns under
	 * REQ_CHOOSE_RECIPIENT_TYPE and is handled by startAddRecipients.
	 */
	public void handleChooseRecipientType(Boolean arg) {
		fromAddRecipients = arg;
		Intent i = new Intent(this, ChooseRecipientTypeActivity.class);
		String clkFilePath = mFilePath;
		Log.d(LogUtil.getTag(), "clkFilePath: " + clkFilePath);
		i.putExtra("ex_clk_file_path", clkFilePath);
		startActivityForResult(i, CloakConstants.REQ_CHOOSE_RECIPIENT_TYPE);
	}

	/**
	 * requestFrom serves as the permission request code; when READ_CONTACTS is already granted,
	 * the picker opens at once, otherwise onRequestPermissionsResult opens it after the user
	 * grants.
	 */
	public void handleContactsPermission(int requestFrom) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Log.d(LogUtil.getTag(), "No permission for contacts, ask user for perms");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CONTACTS},
					requestFrom);
		} else {
			Log.d(LogUtil.getTag(), "Have permission, showPhoneContactsScreen");
			showPhoneContactScreen(requestFrom);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// A denial, or an empty result array when the request is interrupted, opens nothing.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CONTACTS_GROUPS:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showPhoneContactScreen(PERMISSIONS_REQUEST_CONTACTS_GROUPS);
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up pops one back-stack entry, such as the "preview" entry from
				// showPreviewScreen, or finishes when the stack is empty.
				if (fm.getBackStackEntryCount() < 1)
					finish();
				else
					fm.popBackStack();
				return true;

			case MENU_DONE:
				return done();

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * In CLOAK_PHOTO and CLOAK_SHARE modes, and in EXTERNAL_SHARE with the signed-in owner, it
	 * does nothing here. In EXTERNAL_SHARE with a different owner it shows a logout progress
	 * dialog, signs out and finishes. In ADD_RECIPIENTS it logs in again when no credential user
	 * is stored, or else starts cloaking. It always returns true, so the menu event counts as
	 * handled.
	 */
	public boolean done() {
		Log.d(LogUtil.getTag(), "in done, mode " + mode);
		if (mode == Mode.CLOAK_PHOTO)
			return true;
		else if (mode != Mode.CLOAK_SHARE
				&& !(mode == Mode.EXTERNAL_SHARE && account.equals(activeAccount))) {
			if (mode == Mode.EXTERNAL_SHARE && !account.equals(activeAccount)) {
				Long reqId = getRequestId();
				BaseDialog.DialogMode.MODE_PROG_INDET.getDialog(this).setTag(TAG_LOGOUT).setText(R.string.logging_out).setOperationId(reqId).show();
				new LoginHelper(this).signout();
				finish();
			} else {
				UserCredential x = UserCredential.current(this);
				if (x == null || TextUtil.isEmpty(x.user.get())) {
					// no stored credential: log in again
					new LoginHelper(this).autoLogin(true);
					return true;
				} else
					initiateCloak(false, null);
			}
		}
		return true;
	}

	public void addSelectedRecipientsThenCloak(boolean mShowSecureToastMsg,
											   Uri mPreviewUri, List<String> recipients) {
		initiateCloak(mShowSecureToastMsg, mPreviewUri, recipients);
	}

	void initiateCloak(boolean mShowSecureToastMsg, Uri mPreviewUri) {
		initiateCloak(mShowSecureToastMsg, mPreviewUri, null);
	}

	/**
	 * Recipients come from the caller in CLOAK_PHOTO (an empty list for null), from the name/owner
	 * fragment in CLOAK_SHARE or owner-matched EXTERNAL_SHARE, and are empty otherwise.
	 */
	void initiateCloak(boolean mShowSecureToastMsg, Uri mPreviewUri, List<String> recipients) {

		Log.d(LogUtil.getTag(), "Initiate cloak at mode=" + mode + ", stage=" + stage + ", share=" +
				mShowSecureToastMsg + ", previewUri=" + mPreviewUri);
		if (mode == Mode.CLOAK_PHOTO)
			recipients = recipients == null ? new ArrayList<String>() : recipients;
		else if (mode == Mode.CLOAK_SHARE
				|| (mode == Mode.EXTERNAL_SHARE && account.equals(activeAccount)))
			recipients = mNameOwnerFragment.getRecipientList();
		else
			recipients = new ArrayList<String>();

		Log.d(LogUtil.getTag(), "mode: " + mode);
		String previewPath;

		if (mode == Mode.CLOAK_PHOTO && stage == Stage.NAME) {
			// An explicit preview URI wins over the path kept by the preview fragment.
			previewPath = mPreviewUri != null ? mPreviewUri.getPath() : mPreviewScreen.getPreviewPath();
		} else {
			previewPath = null;
		}

		Log.d(LogUtil.getTag(), "Using preview path: " + previewPath);
		// A name without a dot gets an extension from the file's type: "report" with a content URI
		// typed application/pdf becomes "report.pdf"; a null extension leaves the name unchanged.
		if (fileName.indexOf('.') < 0) {
			String ext = getMimeType(this, fileUri);
			Log.d(LogUtil.getTag(), "extension from uri: " + ext);
			if (ext != null)
				fileName = fileName + '.' + ext;
		}
		// CLOAK_SHARE always asks for sharing after cloaking; other modes share only when the
		// caller's flag is true.
		CloakHelper.cloakFile(this, fileUri, fileName, previewPath, recipients,
				mShowSecureToastMsg || mode == Mode.CLOAK_SHARE, fromCamera);
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	void setAccount(String account) {
		this.account = account;
	}

	@Override
	public void onClick(BaseDialog dialog, int which) {
		Log.d(LogUtil.getTag(), "In csa, onClick");

		// Returns early when there is no dialog.
		if (dialog == null || dialog.getDialog() != dialog.getDialog())
			return;
		final String tag = dialog.getDialogTag();

		Log.d(LogUtil.getTag(), "tag: " + tag);

		if (tag.equals(TAG_NO_LOGIN)) {
			dismissBaseDialog();
			// The login result comes back as CODE_LOGIN and resumes cloaking.
			startActivityForResult(new Intent(this, LoginActivity.class), CODE_LOGIN);
		} else if (tag.equals(TAG_NO_FACEBOOK)) {
			dismissBaseDialog();
			// Only the positive button opens the Facebook app's store page; either button
			// dismisses the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE)
				startActivity(new Intent(Intent.ACTION_VIEW
						, Uri.parse("market://details?id=com.facebook.katana")));
		} else if (tag.equals(TAG_GET_EMAIL)) {
			Log.d(LogUtil.getTag(), "adding new email recipient, mode " + mode);
			// The keyboard is hidden on both buttons, before the entered address is checked.
			if (mode == Mode.CLOAK_PHOTO && mPreviewScreen != null)
				mPreviewScreen.hideKeyboard();
			else if ((mode == Mode.EXTERNAL_SHARE || mode == Mode.CLOAK_SHARE) && mNameOwnerFragment != null)
				mNameOwnerFragment.hideKeyboard();
			// The typed address is appended to the current fragment's recipient list, and the list
			// view is refreshed to show it.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.d(LogUtil.getTag(), "email entered " + dialog.getText());
				String email = dialog.getText();
				if (mode == Mode.CLOAK_PHOTO && mPreviewScreen != null) {
					mPreviewScreen.addToRecipientList(email);
					mPreviewScreen.refreshRecipientList();
				} else if ((mode == Mode.EXTERNAL_SHARE || mode == Mode.CLOAK_SHARE) && mNameOwnerFragment != null) {
					mNameOwnerFragment.addToRecipientList(email);
					mNameOwnerFragment.refreshRecipientList();
				}
			}
			Dialogs.dismissDialogs(this);
		} else {
			Dialogs.dismissDialogs(this);
		}
	}

	@Override
	public void onCancel(BaseDialog dialog) {
	}

	/**
	 * The text dialog's buttons come back to onClick under TAG_GET_EMAIL, which adds the typed
	 * address to the recipients.
	 */
	public void addEmail() {

		BaseDialog.DialogMode.MODE_TEXT.getDialog(this)
				.setTag(TAG_GET_EMAIL)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok)
				.setNegativeButton(android.R.string.cancel)
				.setTitle(R.string.add_recipient)
				.setHint(R.string.enter_email_address)
				.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
				.show();
	}

	/**
	 * Handles the cloak operation's output; output that is not yet completed only carries progress
	 * counts. On OK it deletes the source file, reports failed recipients, then shares, shows the
	 * rating dialog, or neither, and finishes. Errors show an alert and keep the activity open so
	 * the user can retry.
	 */
	@ResponseHandler(CloakFileOutput.class)
	public void handleCloak(Intent i, CloakFileOutput out) {
		Log.d(LogUtil.getTag(), "in handleCloak at CloakShareActivity");
		if (out.completed.isTrue()) {
			Dialogs.dismissDialogs(this);
			ServiceError err = OperationHelper.getServiceError(i, null);
			List<String> errRecipients = out.errorUsers.get();

			if (err.equals(ServiceError.OK)) {
				Utils.deleteFile(mFilePath);
				ClkManager.handleErrRecipients(this, errRecipients);

				boolean share = out.share.get();
				Log.d(LogUtil.getTag(), "In ChatShareActivity share " + share);

				// The chat notification is attempted only when chat sharing is enabled in
				// settings, because the && short-circuits.
				boolean chatSent = SettingsManager.getShareViaChat(getContext())
						&& ChatOperations.sendChatNotification(this, out.clkFilePath.get(),
						out.recipients.get(), out.guestUsers.get());

				Log.d(LogUtil.getTag(), "In ChatShareActivity chatSent " + chatSent);

				// A sent chat notification replaces the share sheet: share=true and chatSent=true
				// gives false, after which the rating dialog may appear instead.
				share = share && !chatSent;
				Boolean showRate = out.showAppRate.get();
				Log.d(LogUtil.getTag(), "In ChatShareActivity share 2 " + share);

				if (share) {
					String uri = out.clkFilePath.get();
	    			Utils.shareFile(new File(uri), recipients, this);
				} else if (showRate) {
					ClkManager.showAppRateDialog(this);
				}

                finish();
			} else if (err.equals(LocalError.CLIENT_CLOAK_LIMIT_EXCEEDED)) {
				// The alert includes the cloak quota from settings as its number.
				Dialogs.alert(this,
						getString(R.string.cloak_limit_exceeded,
								String.valueOf(SettingsManager.getCloakQuota(getContext()))));
			} else if (err.equals(ServiceError.GET_RECIPIENT_CERT_ERROR)) {
				// The alert names the recipients whose certificates could not be fetched.
				Dialogs.alert(this, err, StatusMessageHelper.listToSring(errRecipients));
			} else {
				Dialogs.alert(this, err);
			}
		} else {
			long p = out.progress.get();
			long n = out.total.get();

			long progress = Math.round(100.0 * p / n);
		}
	}

	void setStage(Stage s) {
		stage = s;
	}

	/**
	 * Builds the preview fragment once, with arguments from the current state. push=true adds it
	 * as the first screen with no back-stack entry; push=false replaces the current screen and
	 * records "preview" so that Back returns to it.
	 */
	void showPreviewScreen(boolean push) {
		this.stage = Stage.NAME;
		FragmentManager fm = getSupportFragmentManager();

		if (mPreviewScreen == null) {
			mPreviewScreen = new CloakPhotoFragment();
			Bundle b = new Bundle();
			b.putString(Args.ARG_MODE.name(), mode.name());
			b.putString(Args.ARG_FILENAME.name(), fileName);
			b.putString(Args.ARG_PATH.name(), mFilePath);
			b.putParcelable(Args.ARG_URI.name(), fileUri);
			b.putString(Args.ARG_ACCOUNT.name(), account);
			b.putStringArrayList(Args.ARG_ACCOUNTS.name(), accounts);
			mPreviewScreen.setArguments(b);
		}

		FragmentTransaction ft = fm.beginTransaction();
		if (push)
			ft.add(R.id.cloak_share_view_holder, mPreviewScreen, FRAG_PREVIEW);
		else
			ft.replace(R.id.cloak_share_view_holder, mPreviewScreen, FRAG_PREVIEW);
		if (!push) ft.addToBackStack("preview");
		ft.commit();
	}

	/**
	 * For a content URI the resolver's MIME type is mapped to an extension, which is null when the
	 * type is unknown. Other URIs are wrapped by this app's FileProvider, and the extension is
	 * read from the URI text, so a path ending "photo.jpg" gives "jpg".
	 */
	public static String getMimeType(Context context, Uri uri) {
		String extension;
		String scheme = uri.getScheme();

		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			String mimeType = context.getContentResolver().getType(uri);
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		} else {
			Uri fileUri = FileProvider.getUriForFile(context,
					"com.ralvadex.cloak.fileProvider", new File(uri.getPath()));
			extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
		}

		return extension;
	}

	/**
	 * The fragment is added when first created and replaced in place otherwise, with no back-stack
	 * entry; the push argument does not change this.
	 */
	void showNameOwnerScreen(boolean push) {
		FragmentManager fm = getSupportFragmentManager();
		boolean needsInit = false;

		if (mNameOwnerFragment == null) {
			needsInit = true;
			mNameOwnerFragment = new NameOwnerFragment();
			Bundle b = new Bundle();
			b.putString(Args.ARG_MODE.name(), mode.name());
			b.putString(Args.ARG_FILENAME.name(), fileName);
			b.putString(Args.ARG_PATH.name(), mFilePath);
			b.putParcelable(Args.ARG_URI.name(), fileUri);
			b.putString(Args.ARG_ACCOUNT.name(), account);
			b.putStringArrayList(Args.ARG_ACCOUNTS.name(), accounts);
			mNameOwnerFragment.setArguments(b);
		}

		FragmentTransaction ft = fm.beginTransaction();
		if (needsInit)
			ft.add(R.id.cloak_share_view_holder, mNameOwnerFragment, FRAG_NAME_OWNER);
		else
			ft.replace(R.id.cloak_share_view_holder, mNameOwnerFragment, FRAG_NAME_OWNER);
		ft.commit();
	}

	public void navigateToUserSelect() {
		Context context = getContext();
		// An empty account or "default" lacks company features, so the user is told to upgrade
		// instead of seeing the picker.
		String user = ApiManager.getInstance(context).getCredential().account.get();
		Log.d(LogUtil.getTag(), "User account: " + user);
		if (TextUtil.isEmpty(user) || "default".equals(user))
			Dialogs.showToast(this, R.string.upgrade_required);
		else {
			Intent i = new Intent(this, CompanyUserActivity.class);
			// The chosen users come back under REQ_CHOOSE_COMPANY_USER and go to the current
			// mode's fragment.
			startActivityForResult(i, CloakConstants.REQ_CHOOSE_COMPANY_USER);
		}
	}

	public void navigateToGroupSelect() {
		Context context = getContext();
		String user = ApiManager.getInstance(context).getCredential().account.get();
		Log.d(LogUtil.getTag(), "User account: " + user);
		if (TextUtil.isEmpty(user) || "default".equals(user)) {
			Dialogs.showToast(this, R.string.upgrade_required);
		} else {
			Intent i = new Intent(this, CompanyGroupActivity.class);
			// The chosen group comes back under REQ_CHOOSE_COMPANY_GROUP and is routed like the
			// company-user result.
			startActivityForResult(i, CloakConstants.REQ_CHOOSE_COMPANY_GROUP);
		}
	}

	private void showPhoneContactScreen(int requestFrom) {
        Log.d(LogUtil.getTag(), "showPhoneContactScreen, requestCode:" + requestFrom);
        //based on requestCode we can differentiate what requested call
        switch (requestFrom) {
            // Only the groups request code opens a picker; its result returns under
            // REQ_CHOOSE_CONTACT.
            case CloakShareActivity.PERMISSIONS_REQUEST_CONTACTS_GROUPS:
                Intent i = new Intent(this, PersonalGroupActivity.class);
                startActivityForResult(i, CloakConstants.REQ_CHOOSE_CONTACT);
                break;
        }
    }

}
