/*
 * Abstract cover screen with a cover image that cycles on tap and three entry buttons: join now,
 * sign in, and enterprise sign-in through gateway SSO. Subclasses supply the cover images through
 * the constructor and the login and signup activity classes. App-link intents with an error query
 * parameter produce a matching toast. When a user profile load succeeds, the matching cloak
 * certificate check starts, the main activity opens and a signed-in toast appears. On API 23 and
 * later, enterprise sign-in must hold GET_ACCOUNTS before control passes to GatewayHelper.
 */
package com.ralvadex.ui.cover;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.ralvadex.common.R;
import com.ralvadex.compat.function.Consumer;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.gateway.GatewayHelper;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.CSREnrollmentCloakCertInput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

public abstract class BaseCoverActivity extends CoreLoginActivity implements
		View.OnClickListener {

	private Button joinNow, signIn, enterpriseSignIn;

	/**
	 * onRequestPermissionsResult compares against the literal 100, which equals this value.
	 */
	private static final int GOOGLE_GET_ACCOUNT_REQUEST_CODE = 100;

	protected View view;

	/**
	 * Index into defaultCover for the image on screen; reset to 0 whenever the views are set up.
	 */
	private int coverImgPosition = 0;
	private int defaultCover[];
	private ImageView coverImg;

	/**
	 * setupViews reads index 0, so the array needs at least one image resource.
	 */
	public BaseCoverActivity(int defaultCover[]){
        this.defaultCover = defaultCover;
    }

	@Override
	protected void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.cover);
		setupViews();

		// Handles the launching intent here; onNewIntent handles intents delivered to an instance
		// that is already running.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Uri appLinkData = intent.getData();
		// Only VIEW intents with data are inspected. Error values "0", "1", "10" and "11" each map
		// to one toast, and a missing or other value shows nothing.
		if (Intent.ACTION_VIEW.equals(action) && appLinkData != null) {
			Log.d(LogUtil.getTag(), "appLinkData " + appLinkData.getPath());
			String error = appLinkData
					.getQueryParameter("error");
			Log.d(LogUtil.getTag(), "error " + error);

			if("0".equals(error)) {
				showEmailVerifiedToast();
			}
			else if ("1".equals(error)) {
				showEmailNotVerifiedToast();
			}
			else if ("10".equals(error)) {
				showEmailMigratedToast();
			}
			else if ("11".equals(error)) {
				showEmailNotMigratedToast();
			}
		}
	}

	private void setupViews() {
		coverImg = this.findViewById(R.id.img_cover);
		coverImgPosition = 0;
		coverImg.setImageResource(defaultCover[coverImgPosition]);
		coverImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = defaultCover.length;
				Log.d(LogUtil.getTag(),"coverImgPosition: "+coverImgPosition + " size: "+size);
				// Advances and wraps around. With three images the position goes 0, 1, 2, then
				// back to 0.
				if(coverImgPosition < size - 1){
					coverImgPosition++;
				}
				else{
					coverImgPosition = 0;
				}
				coverImg.setImageResource(defaultCover[coverImgPosition]);
			}
		});

		joinNow = (Button) this.findViewById(R.id.button_to_join_now);
		signIn = (Button) this.findViewById(R.id.button_to_sign_in);
		enterpriseSignIn = (Button) this.findViewById(R.id.button_to_enterprise_sign_in);
		joinNow.setOnClickListener(this);
		signIn.setOnClickListener(this);
		enterpriseSignIn.setOnClickListener(this);
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.button_to_join_now) {
			// The signup result comes back with request code 101 to onActivityResult, which offers
			// it to GatewayHelper before passing it to super.
			startActivityForResult(new Intent(this, getSignupActivity()), 101);
		} else if (button.getId() == R.id.button_to_sign_in) {
			startActivity(new Intent(this, getLoginActivity()));
		} else if (button.getId() == R.id.button_to_enterprise_sign_in) {
			// Enterprise sign-in goes through the permission check first, and only then starts
			// gateway account picking.
			checkGetAccountsPermission();
		}
	}

	public void setupGateway() {
		GatewayHelper.pickAccount(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LogUtil.getTag(), "In BaseCoverActivity, onActivityResult");
		// gateway SSO
		if (GatewayHelper.onActivityResult(this, requestCode, resultCode, data,
				new Consumer<Boolean>() {
					@Override
					public void accept(Boolean result) {
						if (!result) {
							Dialogs.showToast(BaseCoverActivity.this,
									R.string.err_failed_to_start_gw_sso);
						}
					}
				})) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(BaseDialog dialog, int which) {
		// gateway sso need this
		if (GatewayHelper.onClick(this, dialog, which)) {
		}
	}

	@ResponseHandler(GetAuthTokenResponse.class)
	public boolean handleLogin(Intent intent,
                               GetAuthTokenResponse output) {
		Log.d(LogUtil.getTag(), "In BaseCoverActivity, handle gateway login");
		// Gateway auth token responses are handled entirely by the base class's
		// handleGatewayLogin.
		return super.handleGatewayLogin(intent, output);
	}

	private void checkGetAccountsPermission() {
		// Set to true only when a permission prompt was shown; setupGateway then runs later from
		// onRequestPermissionsResult instead of here.
		boolean requestPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermission = true;
				requestPermissions(
						new String[] { android.Manifest.permission.GET_ACCOUNTS },
						GOOGLE_GET_ACCOUNT_REQUEST_CODE);
			}
		}
		if (!requestPermission) {
			setupGateway();
		}
	}

	// Callback with the request from calling requestPermissions(...)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d(LogUtil.getTag(), "coverActivity Permission requestCode: "+ requestCode);
		if (requestCode == 100) {
			// Check GET_ACCOUNTS permission has been granted
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(LogUtil.getTag(), "coverActivity Permission view: "
						+ view);
				setupGateway();
			} else {
				// Permission request was denied.
				Toast.makeText(this, R.string.get_accounts_permission_required,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public abstract Class<? extends Activity> getLoginActivity();

	public abstract Class<? extends Activity> getSignupActivity();

	@ResponseHandler(LoadUserProfileAndAccountConfigsOutput.class)
	public boolean handleGetUserProfileAndAccountConfigAndLogin(Intent intent,
                                                                LoadUserProfileAndAccountConfigsOutput output) {
		Log.d(LogUtil.getTag(),
				"In handleGetUserProfileAndAccountConfigAndLogin BaseCoverActivity");
		boolean successful = output.successful.get().booleanValue();
		if (successful) {
			UserProfileInfo userProfileInfo = SettingsManager
					.getUserProfile(getContext());
			Log.d(LogUtil.getTag(),
					"UserProfileInfo loaded");
			String keyStore = userProfileInfo.keystore.get();
			Log.d(LogUtil.getTag(), "UserProfileInfo getKeyStore: " + keyStore);
			CloakCertType certType = SettingsManager
					.getCloakCertType(getContext());
			Log.d(LogUtil.getTag(), "In BaseCoverActivity cloakCertType: "
					+ certType);

			// X509 runs the CSR enrollment check; any other type, including null, runs the
			// register check. Both use the profile's keystore.
			if (certType == CloakCertType.X509) {
				CSREnrollmentCloakCertInput input = new CSREnrollmentCloakCertInput();
				// valueOf needs the stored keystore string to match a KeystoreType constant name
				// exactly, or it throws IllegalArgumentException.
				input.keystore.set(KeystoreType.valueOf(keyStore));
				BaseOperations.CHECK_CSR_CLOAK_CERT
						.start(getContext(), input);
			} else {
				RegisterCloakCertInput input = new RegisterCloakCertInput();
				input.keystore.set(KeystoreType.valueOf(keyStore));
				BaseOperations.CHECK_REGISTER_CLOAK_CERT.start(getContext(),
						input);
			}

			BaseLoginHelper.startMain(this, getMainActivity());
			showSignedInToast();
			return true;
		}
		// A failed profile load starts no certificate check, does not navigate and returns false.
		return false;
	}

	private void showSignedInToast() {
		String user = ApiManager.getInstance(this).getCredential().user.get();
		// The toast includes the credential's user name; an empty name only logs a warning.
		if (!TextUtil.isEmpty(user)) {
			Dialogs.showToast(this, R.string.sign_in_complete, user);

		} else {
			Log.w(LogUtil.getTag(),
					"Trying to show login toast with empty user?");
		}
	}

	private void showEmailVerifiedToast() {
		Dialogs.showToast(this, R.string.email_verified );
	}

	private void showEmailNotVerifiedToast() {
		Dialogs.showToast(this, R.string.email_not_verified );
	}

	private void showEmailMigratedToast() {
		Dialogs.showToast(this, R.string.email_migrated );
	}

	private void showEmailNotMigratedToast() {
		Dialogs.showToast(this, R.string.email_not_migrated );
	}
}
