package com.ralvadex.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.PasswordUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

/**
 * Lock screen that asks the current user for the unlock password.
 *
 */
public class LocalLoginActivity
extends BaseActivity
{
	private static final String TAG = "LocalLoginActivity";

	// Maximum number of unlock attempts before signing out
	public static final int MAX_ATTEMPTS = 3;
	// Number of attempts before taking a time out
	public static final int ATTEMPTS = 1;
	// The amount of time forced on the user.
	public static final long DELAY = 2000; // In ms

	private static int failedAttemptCount = 0;

	private String currentUser = null;
	private TextView txtUser = null;
	private EditText txtPassword = null;
	private Button btnUnlock = null;
	private Button btnSignout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load the user
		Intent intent = getIntent();

		if(intent != null)
		{
			currentUser = intent.getStringExtra(Constants.EX_CURRENT_USER);
		}
		if(TextUtils.isEmpty(currentUser))
		{
			if(savedInstanceState != null)
			{
				currentUser = savedInstanceState.getString(Constants.EX_CURRENT_USER);
			}
		}
		if(TextUtils.isEmpty(currentUser))
		{
			Log.d(TAG, "No user set.");
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// Load the layout
		setContentView(R.layout.local_login_activity);
		setupViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resetLastActive();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(Constants.EX_CURRENT_USER, currentUser);
	}

	@Override
	public void onClick(BaseDialog dialog, int which)
	{
	}

	@Override
	protected boolean isLockable()
	{
		return false;
	}

	/**
	 * This activity is the locker itself.
	 */
	@Override
	protected boolean isLocker()
	{
		return true;
	}

	/**
	 * Returns the user friendly name of the application.
	 * If you have a specific application name you want to use, override this.
	 *
	 * @return application name
	 */
	public String getApplicationName()
	{
		String name = "App";

		try
		{
			name = getString(getApplicationInfo().labelRes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * Initializes all the views.
	 */
	private void setupViews()
	{
		// Set the customized message
		TextView message = (TextView) findViewById(R.id.local_login_prompt);

		if(message != null)
		{
			message.setText(String.format(getString(R.string.msg_local_login), getApplicationName()));
		}

		// Save the views for easy access
		txtUser = (TextView) findViewById(R.id.local_login_username);
		txtPassword = (EditText) findViewById(R.id.local_login_password);
		btnUnlock = (Button) findViewById(R.id.local_login_unlock);
		btnSignout = (Button) findViewById(R.id.local_login_signout);

        final String currentUser = this.currentUser;
		String userName = currentUser;

		if(currentUser.contains("@"))
		{
			userName = currentUser.substring(0, currentUser.indexOf("@"));
		}

		// Set the user name in the text field
		txtUser.setText(userName);

		// Attach listener if user clicks on the keyboard's 'go' button
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(event == null || (event.getAction() == KeyEvent.ACTION_DOWN &&
									 event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					return btnUnlock.performClick();
				}

				return false;
			}
		});

		// Attach listener if user clicks the 'go' button
		btnUnlock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				unlock();
			}
		});

		// Attach listener if user clicks the 'Signout' button
		btnSignout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signout();
			}
		});
	}

	/**
	 * Checks unlock password and returns the value.
	 */
	private void unlock()
	{
		Activity activity = this;
		UserProfileInfo userInfo = SettingsManager.getUserProfile(activity);

		// Have we not loaded the user's profile?
		if(userInfo == null)
		{
			Log.d(TAG, "We don't have an active profile.");
			signout();
			return;
		}

		// The hash of the password the user last signed in with
		String canonicalPassword = SettingsManager.getPin(activity).orElse(null);

		if(TextUtils.isEmpty(canonicalPassword))
		{
			Log.d(TAG, "We don't have a current password to compare with.");
			signout(); // Sign out the user
			return;
		}

		// Valid password entered?
		if(canonicalPassword.equals(PasswordUtil.getHashedPassword(currentUser, TextUtil.trimText(txtPassword))))
		{
			setResult(Activity.RESULT_OK);
			failedAttemptCount = 0;
			finish();
		}
		else
		{
			handleWrongPassword();
		}
	}

	private void handleWrongPassword()
	{
		int attempts = ++failedAttemptCount;

		if(attempts >= MAX_ATTEMPTS)
		{
			Dialogs.showToast(this, R.string.err_too_many_unlock_attempts_logout);
			signout();
		}
		else if(attempts % ATTEMPTS == 0)
		{
			Dialogs.showToast(this, R.string.err_invalid_unlock_password);
			btnUnlock.setEnabled(false);
			txtPassword.setEnabled(false);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					btnUnlock.setEnabled(true);
					txtPassword.setEnabled(true);
				}
			}, DELAY);
		}
		else
		{
			Dialogs.showToast(this, R.string.err_invalid_unlock_password);
		}
	}

	/**
	 * Sign out the user from the app.
	 */
	private void signout()
	{
		Activity activity = this;
		failedAttemptCount = 0;
		BaseLoginHelper helper = new BaseLoginHelper(activity);
		helper.closeAndLaunchLogin();
	}
}
