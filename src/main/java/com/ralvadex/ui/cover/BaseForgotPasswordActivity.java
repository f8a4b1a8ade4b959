/*
 * Runs the request-a-reset-email and set-a-new-password flows on one screen, chosen by the integer
 * extra "mode", which defaults to 2. handleIntent sets the mode and, for a view intent carrying a
 * link, stores the link's code and fills in the e-mail. setupViews then wires the validators and
 * shows or hides the password field for that mode, so it must run after handleIntent. The button
 * validates input, shows a progress dialog and starts the matching operation. The response
 * handlers replace that dialog with a result alert, and the alert's tag decides whether
 * onClick(BaseDialog, int) opens the subclass's login screen.
 */
package com.ralvadex.ui.cover;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.reg.ForgotPasswordRequest;
import com.ralvadex.ws.client.model.reg.ForgotPasswordResponse;
import com.ralvadex.ws.client.model.reg.ResetPasswordRequest;
import com.ralvadex.ws.client.model.reg.ResetPasswordResponse;

/**
 * Forgot / reset password activity. In mode 1 a reset e-mail is requested for the entered address;
 * in mode 2 the password is reset using the code from the opened link.
 */
public abstract class BaseForgotPasswordActivity extends BaseActivity
        implements View.OnClickListener{

    private static final String TAG_FORGOT_PASSWORD = "forgot_password";
    private static final String TAG_RESET_PASSWORD = "reset_password";

    /**
     * Tags for the success alerts; onClick(BaseDialog, int) compares a dismissed dialog's tag with
     * these to decide where to go next.
     */
    private static final String TAG_ALMOST_DONE = "almost done";
    private static final String TAG_DONE = "done";

    private AutoCompleteTextView mEmail;
    private EditText mPassword;
    private Button mForgotPassword;

    /**
     * Reset code from the link's "code" query parameter. It stays null until a mode 2 view intent
     * supplies one and is sent as-is in ResetPasswordRequest.
     */
    private String code;
    /**
     * 1 requests a reset e-mail and 2 resets with a code. Other values hide nothing in setupViews
     * and make the button do nothing in forgotPassword.
     */
    public int mode = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);
        mForgotPassword = (Button)findViewById(R.id.bt_forgot_password);
        mEmail = (AutoCompleteTextView)findViewById(R.id.et_email);
        mPassword = (EditText)findViewById(R.id.et_password);

        // handleIntent must come first because setupViews reads mode to choose the layout.
        handleIntent(getIntent());
        setupViews(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // Re-running setupViews replaces the earlier listeners and updates password visibility for
        // the new intent's mode.
        setupViews(null);
    }

    private void handleIntent(Intent intent) {
        // An intent without the extra, such as a plain link opening the app, falls back to mode 2.
        mode = intent.getIntExtra("mode", 2);

        // Mode 2: opened from the reset link carrying the code and e-mail
        if(mode == 2) {
            String action = intent.getAction();
            Uri data = intent.getData();
            // Only a VIEW intent with a URI supplies the code and e-mail. Any other intent leaves
            // code and the e-mail field as they were.
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                Log.d(LogUtil.getTag(), "appLinkData " + data.getPath());
                code = data.getQueryParameter("code");
                Log.d(LogUtil.getTag(), "code " + (code != null ? "present" : "missing"));
                String email = data.getQueryParameter("email");
                Log.d(LogUtil.getTag(), "email " + email);
                mEmail.setText(email);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupViews(Bundle saved) {

        mForgotPassword.setOnClickListener(this);

        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (!focused) {
                    checkUsername();
                }
            }
        });
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means an IME action such as Done, which is handled. A real key
                // event is handled only on Enter key-down, and anything else returns false so the
                // default handling proceeds.
                if (event != null && ((event.getAction() != KeyEvent.ACTION_DOWN)
                        || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }
                if (checkUsername()) {
                    mPassword.requestFocus();
                } else {
                    mEmail.requestFocus();
                }
                return true;
            }
        });

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (!focused) {
                    checkPassword();
                }
            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && ((event.getAction() != KeyEvent.ACTION_DOWN)
                        || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }
                if(!checkPassword()) {
                    mPassword.requestFocus();
                }
                return true;
            }
        });

        // In mode 1 only the e-mail is needed, so the password field is removed from the layout
        // and the button gets the forgot-password label.
        if(mode == 1) {
            mPassword.setVisibility(View.GONE);
            mForgotPassword.setText(R.string.forgot_password);
        } else if(mode == 2) {
            mPassword.setVisibility(View.VISIBLE);
            mForgotPassword.setText(R.string.login_reset_password);
        }

    }

    /**
     * Trims the e-mail field and validates it, showing a toast and returning false when it is
     * invalid. It runs on focus loss, on an editor action and on submit, so one bad entry can
     * toast more than once.
     */
    private boolean checkUsername() {
        String userName = TextUtil.trimText(mEmail);
        if(!TextUtil.isValidEmail(userName)) {
            Dialogs.showToast(this, R.string.err_invalid_email);
            return false;
        }
        return true;
    }

    /**
     * Returns false and toasts when TextUtil judges the trimmed password weak. Callers use the
     * result to keep focus on the field.
     */
    private boolean checkPassword() {
        String password = TextUtil.trimText(mPassword);
        if(TextUtil.isWeakPassword(password)) {
            Dialogs.showToast(this, R.string.weak_password_message);
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as consumed because this always returns true. Only Home has
        // an effect, which is to close the screen.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void forgotPassword() {

        // The e-mail is checked in both modes before any dialog appears, so invalid input never
        // leaves a progress dialog open.
        if(!checkUsername()){
            mEmail.requestFocus();
            return;
        }
        String email = TextUtil.trimText(mEmail);
        // The same request id is attached to the progress dialog in either branch.
        Long requestId = getRequestId();
        if(mode == 1) {
            BaseDialog.progress(this)
                    .setText(R.string.resetting_password)
                    .setOperationId(requestId)
                    .setTag(TAG_FORGOT_PASSWORD)
                    .show();

            Log.d(LogUtil.getTag(), "In forgotPassword, bf ForgotPasswordRequest");
            ForgotPasswordRequest r = new ForgotPasswordRequest(this);
            r.email.set(email);
            r.deviceType.set(PhoneUtil.DEVICE_TYPE);
            BaseOperations.FORGOT_PASSWORD.start(this, r);
        } else if(mode == 2) {
            // In mode 2 the password is checked before the progress dialog is shown, for the same
            // reason as the e-mail check.
            if(!checkPassword()){
                mPassword.requestFocus();
                return;
            }
            String password = TextUtil.trimText(mPassword);
            BaseDialog.progress(this)
                    .setText(R.string.resetting_password)
                    .setOperationId(requestId)
                    .setTag(TAG_RESET_PASSWORD)
                    .show();

            Log.d(LogUtil.getTag(), "In forgotPassword, bf ForgotPasswordRequest");
            ResetPasswordRequest r = new ResetPasswordRequest(this);
            r.email.set(email);
            r.password.set(password);
            // code can be null here if the screen was opened in mode 2 without a link.
            r.code.set(code);
            BaseOperations.RESET_PASSWORD.start(this, r);
        }
    }

    /**
     * Subclasses supply the login screen that the success alerts lead to. It receives "uname" and,
     * after a reset, "pwd".
     */
    public abstract Class<? extends Activity> getLoginActivity();

    @Override
    public void onClick(BaseDialog dialog, int which) {
        String tag = dialog.getDialogTag();
        // All dialogs are dismissed before the tag is checked. An alert with any other tag, such
        // as an error alert, therefore just closes.
        Dialogs.dismissDialogs(this);
        if (TAG_ALMOST_DONE.equals(tag)) {
            startActivity(new Intent(this, getLoginActivity())
                    .putExtra("uname", mEmail.getText().toString()));
        }
        // After a reset, both the e-mail and the new password are passed so the login screen can
        // be prefilled.
        if (TAG_DONE.equals(tag)) {
            startActivity(new Intent(this, getLoginActivity())
                    .putExtra("uname", mEmail.getText().toString())
                    .putExtra("pwd", mPassword.getText().toString()));
        }
    }

    @Override
    public void onCancel(BaseDialog dialog) {
    }

    @Override
    public void onClick(View v) {
        // Guards against a null view before reading its id.
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.bt_forgot_password) {
            forgotPassword();
        }
    }

    /**
     * Invoked through the ResponseHandler annotation for ForgotPasswordResponse. The status is
     * read from the result intent, not from r.
     */
    @ResponseHandler(ForgotPasswordResponse.class)
    public void handleForgotPassword(Intent intent, ForgotPasswordResponse r) {
        Log.d(LogUtil.getTag(), "In forgotPassword handleForgotPassword");
        ServiceError status = BaseService.getStatus(intent);
        // Removes the progress dialog shown in forgotPassword before any result alert appears.
        Dialogs.dismissDialogs(this);
        if (status == ServiceError.OK) {
            String successMsg = getString(R.string.forgot_password_success);
            // The alert has only a neutral OK button. Tapping it reaches onClick(BaseDialog, int)
            // with TAG_ALMOST_DONE, which opens login with the e-mail.
            BaseDialog.alert(this)
                    .setTag(TAG_ALMOST_DONE)
                    .setTitle(R.string.almost_done)
                    .setText(successMsg)
                    .setPositiveButton(null)
                    .setNeutralButton(android.R.string.ok)
                    .setNegativeButton(null)
                    .show();
        } else {
            // On a non-OK status, the error alert comes from Dialogs based on that status.
            Dialogs.alert(this, status);
        }
    }

    @ResponseHandler(ResetPasswordResponse.class)
    public void handleResetPassword(Intent intent, ResetPasswordResponse r) {
        Log.d(LogUtil.getTag(), "In forgotPassword handleResetPassword");
        ServiceError status = BaseService.getStatus(intent);
        Dialogs.dismissDialogs(this);
        if (status == ServiceError.OK) {
            String successMsg = getString(R.string.reset_password_success);
            Log.d(LogUtil.getTag(), "In forgotPassword handleResetPassword successMsg " + successMsg);
            // Tagged TAG_DONE, so confirming it opens login with both the e-mail and the password
            // fields' text.
            BaseDialog.alert(this)
                    .setTag(TAG_DONE)
                    .setTitle(R.string.done)
                    .setText(successMsg)
                    .setPositiveButton(null)
                    .setNeutralButton(android.R.string.ok)
                    .setNegativeButton(null)
                    .show();
        } else {
            Dialogs.alert(this, status);
        }
    }
}
