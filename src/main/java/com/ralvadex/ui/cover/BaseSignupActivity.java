/*
 * Runs the sign-up screen: it checks an e-mail and password as the user types and submits, then
 * starts the SIGN_UP operation with a RegisterUserRequest. The result comes back to handleSignup
 * through its ResponseHandler annotation. A VIEW intent whose link has a code and an e-mail fills
 * the e-mail field and stores the code in the shared field code. That code changes the request,
 * the success dialog text and the extras passed on to login. The Google and Facebook buttons only
 * record the chosen provider in settings and open the login activity that the subclass supplies.
 */
package com.ralvadex.ui.cover;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.enumeration.OAuthProvider;
import com.ralvadex.enumeration.SigninType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.reg.RegisterUserRequest;
import com.ralvadex.ws.client.model.reg.RegisterUserResponse;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class BaseSignupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Dialog tags. onClick(BaseDialog, int) compares the tag of the clicked dialog with
     * TAG_ALMOST_DONE to decide whether to go on to login; TAG_SIGNUP marks the progress dialog
     * shown while registering.
     */
    private static final String TAG_SIGNUP = "signup";
    private static final String TAG_ALMOST_DONE = "almost done";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ================================================================< UI > */

    private Button mSignup;
    private AutoCompleteTextView mEmail;
    private EditText mPassword;
    private CheckBox mkeyStore;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, which looks up every view in it by id.
        setContentView(R.layout.signup_activity);

        setupViews(savedInstanceState);
        // handleIntent must run after setupViews because it may write into mEmail, which is null
        // until then.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link opened while this activity already exists replaces code and may overwrite the
        // e-mail field.
        handleIntent(intent);
    }

    /**
     * Invitation code from the opening link. Intents that are not VIEW leave it as it is, but a
     * VIEW link without a code parameter sets it back to null.
     */
    private String code = null;

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        final Uri appLinkData = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && appLinkData != null) {
            Log.d(LogUtil.getTag(), "appLinkData " + appLinkData.getPath());
            code = appLinkData.getQueryParameter("code");
            Log.d(LogUtil.getTag(), "code " + code);
            String email = appLinkData.getQueryParameter("email");

            // A link without an e-mail parameter leaves whatever the user already typed.
            if (!TextUtil.isEmpty(email)) {
                mEmail.setText(email);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupViews(Bundle savedInstanceState) {
        mSignup = (Button) findViewById(R.id.bt_sign_up);
        mEmail = (AutoCompleteTextView) findViewById(R.id.et_email);
        mPassword = (EditText) findViewById(R.id.et_password);
        mTextView = (TextView) findViewById(R.id.tv_terms);
        // LinkMovementMethod makes links in the terms text clickable. A click on the view itself
        // reaches onClick(View), which has no branch for its id.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setOnClickListener(this);

        mkeyStore = (CheckBox) findViewById(R.id.cb_keystore);

        ImageButton google_signup = (ImageButton) findViewById(R.id.button_google_sign_in);
        google_signup.setOnClickListener(this);

        ImageButton fb_signup = (ImageButton) findViewById(R.id.button_facebook_sign_in);
        fb_signup.setOnClickListener(this);

        mSignup.setOnClickListener(this);


        // Suggest e-mail addresses of the accounts on the device
        Set<String> emails = new HashSet<>();
        AccountManager manager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccounts();
        if (accounts != null) {
            for (Account account : accounts) {
                if (account.name != null) {
                    boolean valid = Patterns.EMAIL_ADDRESS.matcher(account.name).matches();
                    if (valid) {
                        emails.add(account.name);
                    }
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.addAll(emails);
        mEmail.setAdapter(adapter);

        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When focus leaves the field, the address is lower-cased with Locale.ROOT so
                // device-locale casing rules don't apply, then checked. An invalid address only
                // shows a toast and does not block leaving the field.
                if (!hasFocus) {
                    mEmail.setText(mEmail.getText().toString().toLowerCase(Locale.ROOT));
                    checkUsername();
                }
            }
        });
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // When there is a key event, only an Enter key-down goes on. Key-ups and other
                // keys return false so the default handling runs. A null event, as sent by an IME
                // action button, falls through and is handled.
                if ((event != null) && ((event.getAction() != KeyEvent.ACTION_DOWN) || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }

                // A valid address is lower-cased and focus moves on to the password. An invalid
                // one keeps focus here. Returning true consumes the action in both cases.
                if (checkUsername()) {
                    mEmail.setText(mEmail.getText().toString().toLowerCase(Locale.ROOT));
                    mPassword.requestFocus();
                } else {
                    mEmail.requestFocus();
                }
                return true;
            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    checkPassword();
                }
            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((event != null) && ((event.getAction() != KeyEvent.ACTION_DOWN) || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }

                // Enter on a strong enough password submits at once. signup() checks both fields
                // again before sending.
                if (checkPassword()) {
                    signup();
                } else {
                    mPassword.requestFocus();
                }
                return true;
            }
        });
    }

    /**
     * Checks the trimmed text with TextUtil.isValidEmail and shows a toast on failure. Focus
     * changes, the editor action and signup all call it.
     */
    private boolean checkUsername() {
        String email = TextUtil.trimText(mEmail);
        if (!TextUtil.isValidEmail(email)) {
            Dialogs.showToast(this, R.string.err_invalid_email);
            return false;
        }
        return true;
    }

    /**
     * Checks the trimmed password with TextUtil.isWeakPassword and shows a toast when it is weak.
     * Returns true when it is acceptable.
     */
    private boolean checkPassword() {
        String pwd = TextUtil.trimText(mPassword);
        if (TextUtil.isWeakPassword(pwd)) {
            Dialogs.showToast(this, R.string.weak_password_message);
            return false;
        }
        return true;
    }

    /* ============================================================< EVENTS > */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The Up button closes the screen. The method returns true for every item after letting
        // the base class see it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Stops at the first invalid field and focuses it, so only one toast shows. It then shows a
     * progress dialog tied to a new request id and starts SIGN_UP. handleSignup later dismisses
     * the dialog.
     */
    private void signup() {
        if (!checkUsername()) {
            mEmail.requestFocus();
            return;
        }

        if (!checkPassword()) {
            mPassword.requestFocus();
            return;
        }

        String username = TextUtil.trimText(mEmail);
        // The password is sent trimmed, the same way checkPassword tested it.
        String passhash = TextUtil.trimText(mPassword);

        Long operationId = getRequestId();
        BaseDialog.progress(this)
                .setText(R.string.signing_up)
                .setOperationId(operationId)
                .setTag(TAG_SIGNUP).show();

        RegisterUserRequest req = new RegisterUserRequest(this);
        req.email.set(username);
        req.password.set(passhash);
        req.deviceType.set(PhoneUtil.DEVICE_TYPE);
        req.signinType.set(SigninType.PASSWORD);

        // Only a non-empty invitation code is set on the request. Otherwise the field stays unset.
        if (!TextUtil.isEmpty(code)) {
            req.code.set(code);
        }

        // A ticked checkbox asks for the CLOAK keystore; an unticked one asks for USER.
        if (mkeyStore.isChecked()) {
            req.keystore.set(KeystoreType.CLOAK);
        }else {
            req.keystore.set(KeystoreType.USER);
        }
        BaseOperations.SIGN_UP.start(this, req);
    }

    @Override
    public void onClick(BaseDialog dialog, int which) {
        // The tag is read before dismissDialogs. Any button closes all dialogs, but only the
        // almost-done dialog goes on to login, carrying the typed e-mail and password as uname and
        // pwd, plus with_code when an invitation code is present.
        String tag = dialog.getDialogTag();
        Dialogs.dismissDialogs(this);
        if (TAG_ALMOST_DONE.equals(tag)) {
            Intent intent = new Intent(this, getLoginActivity());
            intent.putExtra("uname", mEmail.getText().toString());
            intent.putExtra("pwd", mPassword.getText().toString());
            if (!TextUtil.isEmpty(code)) {
                intent.putExtra("with_code", true);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onCancel(BaseDialog dialog) {

    }

    @Override
    public void onClick(View v) {
        // After the null guard the click is sent on by view id. Ids with no branch do nothing.
        if (v == null) {
            return;
        }
        int vId = v.getId();

        if (vId == R.id.bt_sign_up) {
            signup();
        } else if (vId == R.id.button_google_sign_in) {
            // Social sign-up does not register here. It stores the provider under
            // join_oauth_provider for the login screen and opens it.
            SettingsManager.setString(this, "join_oauth_provider", OAuthProvider.GOOGLE.toString());
            startActivity(new Intent(this, getLoginActivity()));
        } else if (vId == R.id.button_facebook_sign_in) {
            SettingsManager.setString(this, "join_oauth_provider", OAuthProvider.FACEBOOK.toString());
            startActivity(new Intent(this, getLoginActivity()));
        }
    }


    /* ===========================================================< Handler > */

    @ResponseHandler(RegisterUserResponse.class)
    public void handleSignup(Intent operation, RegisterUserResponse output) {
        // Status and the EX_USER_EXISTS flag come from the operation intent. The progress dialog
        // is dismissed whatever the outcome.
        ServiceError status = BaseService.getStatus(operation);
        boolean userExists = operation.getBooleanExtra(Constants.EX_USER_EXISTS, false);
        Dialogs.dismissDialogs(this);


        // Success needs both an OK status and a user that did not already exist. OK with
        // userExists true goes to the else branch, which calls Dialogs.alert with that OK status.
        if (status == ServiceError.OK && !userExists) {
            // Starts the profile and account-config handling in BaseLoginHelper before the
            // confirmation dialog is shown.
            BaseLoginHelper.handleUserProfileAndAccountConfigs(getContext());
            String message = getString(R.string.message_signup_email_verify);
            String title = getString(R.string.almost_done);
            // With an invitation code the dialog shows the guest message titled done, instead of
            // asking the user to verify their e-mail.
            if (!TextUtil.isEmpty(code)) {
                message = getString(R.string.message_signup_email_guest);
                title = getString(R.string.done);
            }
            // Only the neutral OK button is shown. Its click reaches onClick(BaseDialog, int) with
            // TAG_ALMOST_DONE.
            BaseDialog.alert(this)
                    .setTag(TAG_ALMOST_DONE)
                    .setTitle(title)
                    .setText(message)
                    .setPositiveButton(null)
                    .setNeutralButton(android.R.string.ok)
                    .setNegativeButton(null).show();
        } else {
            Dialogs.alert(this, status);
        }
    }

    /**
     * Subclasses supply the login screen that both social buttons and the almost-done dialog open.
     */
    public abstract Class<? extends Activity> getLoginActivity();
    
    @ResponseHandler(LoadUserProfileAndAccountConfigsOutput.class)
    public void handleGetUserProfileAndAccountConfigs(Intent operation, LoadUserProfileAndAccountConfigsOutput output) {
        Log.d(LogUtil.getTag(), "In handleGetUserProfileAndAccountConfigs BaseSignupActivity");
        // An unsuccessful output is ignored. On success the profile is read from SettingsManager,
        // not from output, and only logged.
        if(output.successful.get()) {
            UserProfileInfo userProfileInfo = SettingsManager.getUserProfile(getContext());
            Log.d(LogUtil.getTag(), "UserProfileInfo loaded");
            Log.d(LogUtil.getTag(), "UserProfileInfo getKeyStore: " + userProfileInfo.keystore.get());
        }
    }
}
