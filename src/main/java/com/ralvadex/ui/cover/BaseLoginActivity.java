/*
 * Provides the shared sign-in screen: it builds the email and password form and the social sign-in
 * buttons, checks what the user types, and starts password sign-in through startLogin. startLogin
 * saves a UserCredential and hands off to the login helper. Service replies come back through the
 * methods marked with ResponseHandler. After a successful profile load, it starts a certificate
 * check, registers for FCM and opens the main activity. The user name and password can come from
 * saved state, intent extras or the form, and non-empty intent extras replace the stored fields
 * whenever getUserName or getPwd runs. Subclasses supply showForgotPassword.
 */
package com.ralvadex.ui.cover;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.fcm.FcmUtil;
import com.ralvadex.oauth.AppleHelper;
import com.ralvadex.oauth.BoxHelper;
import com.ralvadex.oauth.DropboxHelper;
import com.ralvadex.oauth.FacebookHelper;
import com.ralvadex.oauth.GoogleHelper;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.CSREnrollmentCloakCertInput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.LoginParameter;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.helper.IntentHelper;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.Constants;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PropertyChangeListener;
import com.ralvadex.util.PropertyUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.ServiceApi;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.user.UserProfileInfo;
import com.facebook.login.widget.LoginButton;

import java.util.Locale;

/**
 * Login activity that handles login. 
 */
public abstract class BaseLoginActivity extends CoreLoginActivity implements
		View.OnClickListener,
		PropertyChangeListener {
	/**
	 * Intent extra keys read by setupViews, getUserName and getPwd. ARG_UNAME is also the bundle
	 * key used for saved state.
	 */
	public static final String ARG_WITH_CODE = "with_code";
	public static final String ARG_UNAME = "uname";
	public static final String ARG_PWD = "pwd"; 
	
	private String ipAddress;

	/**
	 * Set once in onCreate and exposed through shouldSendResult.
	 */
	private boolean sendResult = false;
	public Boolean facebookBtnConfigured = false;
	public int facebookBtnClickCount = 0;
	// Textviews and buttons
	private EditText etPassword;
	private AutoCompleteTextView etUserName;
	
	private Button btSignIn;

	protected TextView tvForgotPwd;
	protected String userName;
	protected String password;
	/**
	 * Read from the ARG_WITH_CODE extra in setupViews and passed on to BaseLoginHelper.startMain.
	 */
	protected Boolean withCode = false;
	/**
	 * Lets startLogin call autoLogin once per explicit attempt. startLogin sets it to true, and
	 * only the sign-in button and the password field's enter action set it back to false.
	 */
	private Boolean stopAutoLogin = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google and Facebook each get the result after the base class has handled it.
		Log.d(LogUtil.getTag(), "onActivityResult reqCode:" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
		FacebookHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// Enable the action bar for this window.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// The action bar feature is requested above because window features must be requested
		// before content is added.
		super.onCreate(icicle);

		FacebookHelper.init(this);

		setContentView(R.layout.login_screen);
		
		// A restored instance takes the saved name and password. A fresh start takes only a
		// non-empty user name extra.
		if (icicle != null) {
			userName = icicle.getString(Constants.EX_USERNAME);
			password = icicle.getString(Constants.EX_PASSWORD);
		}
		else {
			Intent argIntent = getIntent();
			if (argIntent != null) {
				String un = argIntent.getStringExtra(Constants.EX_USERNAME); //get user name from previous login screen
				if (!TextUtils.isEmpty(un)) {
					userName = un;
				}
			}			
		}
		

		// Send a result back when started for result by an activity other
		// than the main one.
		ComponentName caller = getCallingActivity();
		// Example: if the screen was started with startActivity, caller is null and no result is
		// sent. If the main activity started it, the names match and no result is sent either.
		sendResult = caller != null
				&& !getMainActivity().getName().equals(caller.getClassName());

		// A stored API configuration is applied and its URL is kept. If there is none, setupViews
		// falls back to the default API's URL.
		String apiJson = SettingsManager.getString(this, "ralvadex_api");
		ServiceApi api = JsonUtil.fromJson(ServiceApi.class, apiJson);
		if (api != null) {
			ApiManager.getInstance(this).setServiceApi(api);
			ipAddress = api.getServiceUrl();
		}
		// setupViews must run before handleIntent, because handleIntent writes into etUserName,
		// which setupViews assigns.
		setupViews();
		// Handle app links, e.g. from the verification email.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		final String action = intent.getAction();
		Uri appLinkData = intent.getData();
		// Only VIEW intents that carry a URI are handled. Other launches leave the form unchanged.
		if (Intent.ACTION_VIEW.equals(action) && appLinkData != null) {
			final String error_code = "error";
			final String email_key = "email";
			Log.d(LogUtil.getTag(),  "appLinkData " + appLinkData.getPath());
			String error = appLinkData.getQueryParameter(error_code);
			Log.d(LogUtil.getTag(),  "error " + error);
			// An error parameter of "0" shows the verified toast and "1" shows the not-verified
			// toast. A missing parameter or any other value shows neither, but the email is still
			// copied into the form.
			if ("0".equals(error)) {
				showEmailVerifiedToast();
			}
			else if ("1".equals(error)) {
				showEmailNotVerifiedToast();
			}
			String emailstring = appLinkData.getQueryParameter(email_key);
			 if (!TextUtil.isEmpty(emailstring)) {
				 etUserName.setText(emailstring);
			 }		
		}
	}

	/**
	 * Validates API configuration and applies it in debug builds.
	 * 
	 * @param dlg
	 */
	private void validateApiConfig(BaseDialog dlg) {
		// Returns early for null or any other kind of dialog.
		if (dlg == null || !(dlg instanceof ApiConfigDialog)) {
			Log.d(LogUtil.getTag(), "Dialog was not api config dialog.");
			return;
		}

		ApiConfigDialog conf = (ApiConfigDialog) dlg;
		if (AppUtil.isDebug(this)) {
			ServiceApi api = new ServiceApi();
			api.protocol.set(conf.getProtocol());
			api.host.set(conf.getApiHost());
			// Integer.valueOf throws NumberFormatException if the port text is not a number.
			api.port.set(Integer.valueOf(conf.getApiPort()));
			api.app.set(conf.getServlet());

			// The new API replaces the current one only when a host was entered.
			if (!api.host.isEmpty()) {
				ApiManager.getInstance(this).setServiceApi(api);
			}
		}
	}

	@Override
	@ResponseHandler(value = GetAuthTokenResponse.class)
	public boolean handleLogin(Intent i, GetAuthTokenResponse result) {
		// On success the password field is cleared so that saved state no longer holds it. On
		// failure, an expired password opens the reset dialog, and any other error recolours the
		// forgot-password link.
		if (super.handleLogin(i, result)) {
			password = null;
			return true;
		} else
			if (OperationHelper.getServiceError(i, result) == ServiceError.PASSWORD_EXPIRED) {
				showPasswordExpiredDialog();
			}
			else {
				tvForgotPwd.setTextColor(-1);
			}
		return false;
	}

	@ResponseHandler(value = RevokeAuthTokenResponse.class)
	public void handleLogout(Intent i, RevokeAuthTokenResponse result) {
		Log.d(LogUtil.getTag(),
				"Logout completed: "
						+ OperationHelper.getServiceError(i, result));
	}

	@ResponseHandler(value = LoadUserProfileAndAccountConfigsOutput.class)
	public boolean handleGetUserProfileAndAccountConfigsAndLogin(Intent i,
			LoadUserProfileAndAccountConfigsOutput result) {
	    Log.d(LogUtil.getTag(),  "In handleGetUserProfileAndAccountConfigsAndLogin BaseLoginActivity");
		// Does nothing and returns false when the load failed.
		if (result.successful.get()) {
			UserProfileInfo profile = SettingsManager.getUserProfile(getContext());
		    Log.d(LogUtil.getTag(),  "UserProfileInfo loaded");
		    // The profile keystore value must match a KeystoreType constant name, or
		    // KeystoreType.valueOf throws.
		    String keyStore = profile.keystore.get();
		    Log.d(LogUtil.getTag(),  "UserProfileInfo getKeyStore: " + keyStore);
			CloakCertType ccType = SettingsManager.getCloakCertType(getContext());
			Log.d(LogUtil.getTag(),  "In BaseLoginActivity cloakCertType: " + ccType);
			// An X509 cert type starts the CSR enrollment check. Every other type, including null,
			// starts the register check.
			if (ccType == CloakCertType.X509) {
				CSREnrollmentCloakCertInput csr = new CSREnrollmentCloakCertInput();
				csr.keystore.set(KeystoreType.valueOf(keyStore));
				BaseOperations.CHECK_CSR_CLOAK_CERT.start(getContext(), csr);
			}
			else {
				RegisterCloakCertInput input = new  RegisterCloakCertInput();
				input.keystore.set(KeystoreType.valueOf(keyStore));
				BaseOperations.CHECK_REGISTER_CLOAK_CERT.start(getContext(), input);
			}
			// Runs in both cases, after the certificate operation has been started.
			FcmUtil.registerFCMToken(getContext(), true);
			BaseLoginHelper.startMain(this, getMainActivity(), this.withCode);
			showSignedInToast();
			return true;
		}
		return false;
	}

	private void showSignedInToast() {
		// Uses the user from the saved API credential rather than the form, and only logs when
		// that user is empty.
		String email = ApiManager.getInstance(this).getCredential().user.get();
		if (!TextUtil.isEmpty(email)) {
			Dialogs.showToast(this, R.string.sign_in_complete, email);
		} else
			Log.w(LogUtil.getTag(), "Trying to show login toast with empty user?");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each value is restored only if its key is present, so fields set in onCreate are kept
		// otherwise.
		if (savedInstanceState.containsKey(ARG_UNAME)) {
			userName = savedInstanceState.getString(ARG_UNAME);
		}
		if (savedInstanceState.containsKey(ARG_PWD)) {
			password = savedInstanceState.getString(ARG_PWD);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The same user name is stored under EX_USERNAME, which onCreate reads, and under
		// ARG_UNAME, which onRestoreInstanceState reads. getUserName may first replace it with the
		// intent extra.
		outState.putString(Constants.EX_USERNAME, userName);
        outState.putString(ARG_UNAME, getUserName());
    }

    /**
     * Resolves user name.
     */
	public String getUserName() {
		// A non-empty intent extra wins and also overwrites the field. Otherwise the current
		// field, which may be null, is returned.
		Intent intent = getIntent();
		String un = intent.getStringExtra(ARG_UNAME);	
		if (!TextUtils.isEmpty(un)) 
			userName = un;
		return userName;
	}

	/**
	 * Resolves password.
	 */
	private String getPwd() {
		// Works like getUserName, but for the ARG_PWD extra and the password field.
		Intent intent = getIntent();
		String pw = intent.getStringExtra(ARG_PWD);	
		if (!TextUtils.isEmpty(pw)) 
			password = pw;
		return password;
	}
	
	public void startLogin(LoginParameter loginParam) {
		// Uses this activity as the context for dialogs and for storing credentials.
		startLogin(loginParam, this);
	}

	/**
	 * Starts login in given activity context.
	 * 
	 * @param loginParam
	 * @param activity
	 */
	public void startLogin(final LoginParameter loginParam, final BaseActivity activity) {
		
		Log.d(LogUtil.getTag(), "Starting login with auth method: "
				+ loginParam.authMethod.get());

		// While a sign-in is already running, a single non-cancellable progress dialog is shown
		// and the new request is dropped. setAllowMultiple(false) stops repeat taps from stacking
		// dialogs.
		if (getApiHelper().isSigningIn()) {
			Log.d(LogUtil.getTag(), "Sign in is in progress.");
			BaseDialog
					.progress(activity)
					.setText(R.string.signing_in_progress)
					.setCancelable(false)
					.setTag(Constants.TAG_SIGNING_IN_DIALOG)
					.setAllowMultiple(false)
					.show();
			return;
		}
		// Load existing credentials.
		UserCredential credential = UserCredential.load(activity);
		// assign incoming parameters
		Log.d(LogUtil.getTag(), "BaseLoginActivity param: "+loginParam.user);		
		// user and pwd are inherited fields. They receive the raw parameter values before
		// validation.
		user = loginParam.user.get();
		pwd = loginParam.password.get();
		loginParam.copyTo(credential);		
		// if credential is not valid, do not attempt anything.
		if (!credential.isValid()) {
			Log.w(LogUtil.getTag(), "Login parameter not valid.");
			return;
		}
		// Only one kind of secret is stored: password login clears all the OAuth token fields, and
		// an OAuth login clears the password.
		if (loginParam.authMethod.get() == AuthMethod.PASSWORD) {
			credential.oauthProvider.clear();
			credential.oauthToken.clear();
			credential.oauthTokenExpiresAt.clear();
			credential.oauthRefreshToken.clear();
		} else {
			credential.password.clear();
		}
		credential.save(activity);
		updateLastActive();
		Log.d(LogUtil.getTag(), "Starting login stopAutoLogin: "+stopAutoLogin);
		if(!stopAutoLogin) {
			Log.d(LogUtil.getTag(), "Starting autoLogin");
			// Runs at most once until stopAutoLogin is reset. Only a status of 0 opens the main
			// activity from here, and other values rely on the response handlers.
			int stat = getLoginHelper().autoLogin(false, activity);
			stopAutoLogin = true;
			Log.d(LogUtil.getTag(),"startLogin stat "+stat);
			// 0 means the auto login succeeded
			if(stat == 0)
				BaseLoginHelper.startMain(activity, getMainActivity(), this.withCode);
		}
	}

	private boolean checkUsername() {
		// get current value of email entered
		userName = TextUtil.trimText(etUserName);
		if (!TextUtil.isValidEmail(userName)) {
			Dialogs.showToast(this, R.string.err_invalid_email);
			return false;
		}

		return true;
	}

	private boolean checkPassword() {
		// Like checkUsername, the trimmed value is stored before the weakness check.
		password = TextUtil.trimText(etPassword);

		// check if password is weak
		if (TextUtil.isWeakPassword(password)) {
			Dialogs.showToast(this, R.string.weak_password_message);
			return false;
		}

		return true;
	}

	private void setupViews() {

		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		btSignIn = (Button) findViewById(R.id.button_sign_in);

		//retrieve buttons from xml
		ImageButton btnGoogle = (ImageButton) findViewById(R.id.button_google_sign_in);
		GoogleHelper.configureButton(this, btnGoogle);

		ImageButton btnFacebook = (ImageButton) findViewById(R.id.button_facebook_sign_in);
		LoginButton btnFacebookGone = (LoginButton) findViewById(R.id.button_facebook_sign_in_gone);
		// Facebook is given both the visible image button and the SDK LoginButton.
		FacebookHelper.configureButton(this, btnFacebookGone, btnFacebook);

		ImageButton btnDropbox = (ImageButton) findViewById(R.id.button_dropbox_sign_in);
		DropboxHelper.configureButton(this, btnDropbox);
		ImageButton btnBox = (ImageButton) findViewById(R.id.button_box_sign_in);
		BoxHelper.configureButton(this, btnBox);

		ImageButton btnApple = (ImageButton) findViewById(R.id.button_apple_sign_in);
		AppleHelper appleHelper = new AppleHelper();
        appleHelper.configureButton(this, btnApple);

		// Fields
		etUserName = (AutoCompleteTextView) findViewById(R.id.text_username);
		etPassword = (EditText) findViewById(R.id.text_password);

		tvForgotPwd = (TextView) findViewById(R.id.forgot_password);
		tvForgotPwd.setOnClickListener(this);

		// pre-populate fields
		if (!TextUtils.isEmpty(userName)) {
			etUserName.setText(userName);
		}
		else if (!TextUtils.isEmpty(getUserName())) {
			userName = getUserName();		
			etUserName.setText(userName);
		}
		if (!TextUtils.isEmpty(password)) {
			etPassword.setText(password);
		}
		else if (!TextUtils.isEmpty(getPwd())) 		
		{
			password = getPwd();
			etPassword.setText(password);
		}
		if (TextUtils.isEmpty(ipAddress)) {
			ServiceApi api = ApiManager.getInstance(this).getDefaultApi();
			ipAddress = api.getServiceUrl();
		}
		
		withCode = getIntent().getBooleanExtra(ARG_WITH_CODE, false);
		etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Locale.ROOT lowercases the same way on every device locale. The email is
                    // checked every time the field loses focus.
                    etUserName.setText(etUserName.getText().toString().toLowerCase(Locale.ROOT));
                    checkUsername();

				}
			}
		});
		etUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // event is null when the keyboard's action button fired. Otherwise only the ENTER
                // key-down counts, so the key-up is not handled twice.
                if (event == null
                        || (event.getAction() == KeyEvent.ACTION_DOWN && event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    if (checkUsername()) {
                        etUserName.setText(etUserName.getText().toString()
                                .toLowerCase(Locale.ROOT));
                        // A valid email moves focus on to the password field. An invalid one keeps
                        // focus here.
                        etPassword.requestFocus();
                    } else
                        etUserName.requestFocus();

                    return true;
                }

                return false;
            }
        });
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) 
					checkPassword();
			}
		});
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (event == null
                        || (event.getAction() == KeyEvent.ACTION_DOWN && event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Check the new password request.
                    if (checkPassword()) {
                        // Execute the operations.
                        LoginParameter param = new LoginParameter();
                        param.authMethod.set(AuthMethod.PASSWORD);
                        param.user.set(userName);
                        param.password.set(password);
                        // Resets the guard so that this explicit submit may call autoLogin again.
                        stopAutoLogin = false;
                        startLogin(param);
                    } else
                        etPassword.requestFocus();

                    return true;
                }

                return false;
            }
        });
		btSignIn.setOnClickListener(this);
		// A stored join provider auto-starts that provider's sign-in once, as soon as the screen is
		// built. Only GOOGLE and FACEBOOK are acted on, and any other value is ignored.
		String jof = SettingsManager.getString(this, "join_oauth_provider");
		
		if (!TextUtil.isEmpty(jof)) {
			// The setting is removed before the click.
			SettingsManager.remove(this, "join_oauth_provider");
			if (jof.equals(OAuthProvider.GOOGLE.toString())) {
				btnGoogle.performClick();
			} else if (jof.equals(OAuthProvider.FACEBOOK.toString())) {
				btnFacebook.performClick();
			}
		}

	}

	protected abstract void showForgotPassword();

	protected void showPasswordExpiredDialog() {
		// The dialog is tagged TAG_FORGOT and pre-filled with the current user name. In this
		// class, its button clicks fall through to the branch that dismisses dialogs.
		BaseDialog
				.text(this)
				.setTitle(R.string.password_expired)
				.setText(this.userName)
				.setHint(R.string.enter_email_address)
				.setCancelable(true)
				.setTag(Constants.TAG_FORGOT).show();
	}

	/**
	 * Shows MFA invalid message.
	 */
	private void showMfaInvalidToast() {
		Dialogs.showToast(this, R.string.mfa_must_be_number);
	}

	/**
	 * Shows email verified message.
	 */
	private void showEmailVerifiedToast() {
		Dialogs.showToast(this, R.string.email_verified);
	}
	private void showEmailNotVerifiedToast() {
		Dialogs.showToast(this, R.string.email_not_verified);
	}
	@Override
	public void onCancel(BaseDialog dialog) {
		dialog.getDialogTag();
	}

	/**
	 * Handle dialog events.
	 */
	@Override
	public void onClick(BaseDialog dialog, int which) {
		// Only the mobile token dialog gets special handling. Its positive button opens the Play
		// Store page, and every other dialog's click dismisses the dialogs.
		if (dialog.getDialogTag().equals(Constants.TAG_MOBILE_TOKEN)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				IntentHelper.openPlayStore(this, "com.ralvadex.token");
			} else {
				Log.d(LogUtil.getTag(), "User canceled token installation");
			}

		}
		else {
			Dialogs.dismissDialogs(this);
		}
	}

	/**
	 * Handle view click events.
	 */
	@Override
	public void onClick(View view) {
		int key = view.getId();

		if (key == R.id.button_sign_in) {
			
			// Both checks must pass. checkPassword is skipped when the email is invalid, so only
			// one toast appears.
			stopAutoLogin = false;
			if (checkUsername() && checkPassword()) {
				// Execute the operations.
				LoginParameter param = new LoginParameter();
				param.authMethod.set(AuthMethod.PASSWORD);
				param.user.set(userName);
				param.password.set(password);
				startLogin(param);
			}

		} else if (key == R.id.forgot_password) {
			// subclasses show the forgot password form
			showForgotPassword();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The "gateway" listener is registered here and removed in onPause, so propertyChanged,
		// which only logs, fires only while the screen is in front.
		PropertyUtil.register(this, "gateway");
		DropboxHelper.onResume(this);
		// Reloads from the intent extras, or keeps the current fields, after returning to the
		// screen.
		userName = getUserName();
		password = getPwd();
		
	}


	@Override
	public void onPause() {
		super.onPause();
		PropertyUtil.remove(this);

	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with FacebookHelper.init in onCreate.
		FacebookHelper.stop(this);
	}

	@Override
	public void propertyChanged(String name, Object newValue) {
		Log.d(LogUtil.getTag(), "Property changed: " + name + " = "
				+ newValue);
	}

	public boolean shouldSendResult() {
		return sendResult;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

}
