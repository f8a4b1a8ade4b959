/*
 * Runs the email-verification screen. The user types a code from an email, and the code is sent as
 * a VERIFY_EMAIL operation; the user can also ask for a new email through SEND_VERIFICATION_EMAIL.
 * Results come back to the methods annotated with @ResponseHandler. These count rejected codes in
 * mTries and lock the resend button for 30 seconds once three failures have built up. If
 * verification succeeds and a password is known, the activity signs in through the subclass's
 * login activity. It then loads the profile and account configs, starts a cloak certificate check
 * that matches the stored certificate type, and opens the main activity.
 */
package com.ralvadex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.CSREnrollmentCloakCertInput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.LoginParameter;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.reg.SendEmailVerificationRequest;
import com.ralvadex.ws.client.model.reg.SendEmailVerificationResponse;
import com.ralvadex.ws.client.model.reg.VerifyEmailRequest;
import com.ralvadex.ws.client.model.reg.VerifyEmailResponse;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

/**
 * Subclasses supply the login activity used for the sign-in after verification, plus the cover and
 * main activity classes to launch.
 */
public abstract class BaseVerificationActivity extends BaseActivity implements View.OnClickListener {

    public static final String EX_FROM_VERIFICATION = "from_verification";
    /**
     * These are the saved-state keys for the counters; EX_CODE holds the typed code so it survives
     * recreation.
     */
    private static final String EX_TRIES = "tries";
    private static final String EX_DISABLE_TILL = "disable_till";
    private static final String EX_CODE = "getCode";
    private static final String TAG_EMAIL_VERIFY = "email_verify";

    private TextView mMessage;
    private EditText mCode;
    private Button mDone;
    private Button mResendEmail;
    private Button mVerify;

    private Handler mHandler;
    /**
     * Counts the verification attempts that the service rejected with ERROR. Reaching 3 triggers
     * disableSendMail, and enableSendMail resets it to 0.
     */
    private int mTries = 0;
    /**
     * Wall-clock time in ms until which resend stays disabled; 0 means no lockout is pending.
     */
    private long mDisableTill = 0;

    /**
     * Cached by getUname and getPwd. The password stays null when no password extra was given, and
     * then a successful verification opens the cover activity instead of signing in. handleLogin
     * sets it back to null after a successful sign-in.
     */
    private String user = null;
    private String password = null;

    /**
     * Created on first use by getLoginActivity through createLoginActivity, then reused.
     */
    private BaseLoginActivity loginActivity = null;
    private Context ctx = null;

    /**
     * These names serve both as intent extra names and as saved-state keys.
     */
    public static final String ARG_UNAME = "uname";
    public static final String ARG_PWD = "pwd";


    /**
     * Posted by disableSendMail to end the 30-second lockout. onPause removes it, so onResume
     * checks mDisableTill again instead.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            enableSendMail();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mHandler = new Handler();

        Log.d(LogUtil.getTag(), "ctx in verificationActivity "+getContext());

        ctx = getContext();
        setContentView(R.layout.verification_activity);
        // setupWidgets gets the same bundle so it can put back the code text saved under EX_CODE.
        setupWidgets(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored counters and credentials are in
        // place when onResume checks them. The defaults of 0 cover a bundle that was saved without
        // EX_DISABLE_TILL.
        super.onRestoreInstanceState(savedInstanceState);

        mTries = savedInstanceState.getInt(EX_TRIES, 0);
        mDisableTill = savedInstanceState.getLong(EX_DISABLE_TILL, 0);

        if (savedInstanceState.containsKey(ARG_UNAME)) {
            user = savedInstanceState.getString(ARG_UNAME);
        }

        if (savedInstanceState.containsKey(ARG_PWD)) {
            password = savedInstanceState.getString(ARG_PWD);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EX_TRIES, mTries);
        // Only a pending lockout is saved; when the key is missing, restore yields 0.
        if (mDisableTill > 0) {
            outState.putLong(EX_DISABLE_TILL, mDisableTill);
        }
        if (mCode.length() > 0) {
            outState.putString(EX_CODE, mCode.getText().toString());
        }
        outState.putString(ARG_UNAME, getUname());
        outState.putString(ARG_PWD, password);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending re-enable while paused; onResume does the re-enable instead once the
        // deadline has passed.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * A non-empty ARG_UNAME extra always wins and overwrites the cached field. Otherwise the
     * method returns the value restored from saved state, which may be null.
     */
    private String getUname() {
        String u = getIntent().getStringExtra(ARG_UNAME);
        if (!TextUtils.isEmpty(u)) {
            user = u;
        }
        return user;
    }
    /**
     * Same rule as getUname: a non-empty ARG_PWD extra replaces the cached password, otherwise the
     * restored value is kept.
     */
    private String getPwd(){
        String p = getIntent().getStringExtra(ARG_PWD);

        if(!TextUtils.isEmpty(p)){
            password = p;
        }
        return password;
    }

    @Override
    protected void onResume() {
        super.onResume();

        String userState=getUname();
        // Called only for its side effect of caching the password field.
        getPwd();

        // Example: after three failures at time T, mDisableTill is T+30000. Resuming at T+31000
        // with mTries at 3 re-enables resend at once, because the runnable was removed in onPause.
        if (System.currentTimeMillis() > mDisableTill && mTries >= 3 && !TextUtils.isEmpty(userState)) {
            enableSendMail();
        }

        if (!TextUtils.isEmpty(userState)) {
            long lastTime = SettingsManager.getVerificationEmailTimestamp(this, userState);
            // Within one hour (3,600,000 ms) of the last verification-email timestamp stored for
            // this user, resend stays disabled and shows the sent label. This check runs after the
            // lockout check, so it can undo a re-enable.
            if (System.currentTimeMillis() - lastTime < 3600000) {
                mResendEmail.setText(R.string.verification_mail_sent);
                mResendEmail.setEnabled(false);
            }
        }
    }

    private void setupWidgets(Bundle savedInstanceState) {
        mMessage = (TextView) findViewById(R.id.tv_message);
        mCode = (EditText) findViewById(R.id.et_verification_code);
        mDone = (Button) findViewById(R.id.bt_done);
        mResendEmail = (Button) findViewById(R.id.bt_resend);
        mVerify = (Button) findViewById(R.id.bt_verify);

        if (savedInstanceState != null && savedInstanceState.containsKey(EX_CODE)) {
            mCode.setText(savedInstanceState.getString(EX_CODE));
        }
        mDone.setOnClickListener(this);
        mVerify.setOnClickListener(this);
        mResendEmail.setOnClickListener(this);
        // bind verification to Soft Keyboard Enter Key
        mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an IME action such as Done. For a hardware Enter only
                // the key-down event triggers verify, so the key-up does not verify a second time.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    verify();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Resend Verification Email Service.
     */
    private void resendEmail() {

        // The progress dialog cannot be cancelled and is tagged with the request id;
        // handleVerificationEmail dismisses it.
        BaseDialog.progress(this).setText(R.string.requesting_verification_email).setCancelable(false)
                .setOperationId(getRequestId()).setTag(TAG_EMAIL_VERIFY).show();

        SendEmailVerificationRequest input = new SendEmailVerificationRequest(this);
        input.email.set(getUname());
        input.deviceType.set(PhoneUtil.DEVICE_TYPE);

        BaseOperations.SEND_VERIFICATION_EMAIL.start(this, input);
    }

    /**
     * Verify using the code in the email.
     */
    private void verify() {
        String code = TextUtil.trimText(mCode);

        // Input that is blank after trimming shows an alert and sends no request.
        if (TextUtils.isEmpty(code)) {
            BaseDialog.alert(this).setText(R.string.verification_code_empty)
                    .setNeutralButton(R.string.done)
                    .setTag(Constants.TAG_ERROR)
                    .show();
            return;
        }

        String user = getUname();

        BaseDialog.progress(this).setText(R.string.verifying_account).setCancelable(false)
                .setOperationId(getRequestId()).setTag(TAG_EMAIL_VERIFY).show();

        VerifyEmailRequest input = new VerifyEmailRequest(this);
        input.email.set(user);
        input.code.set(code);
        input.json.set(true);

        BaseOperations.VERIFY_EMAIL.start(this, input);
    }

    private void disableSendMail() {
        // The 30-second deadline is kept in mDisableTill so it survives recreation and onResume
        // can check it again.
        mDisableTill = System.currentTimeMillis() + 30000;
        mResendEmail.setEnabled(false);
        mHandler.postDelayed(mRunnable, 30000);
    }

    private void enableSendMail() {
        // Clears both the deadline and the failure count, so the three-failure count starts over.
        mDisableTill = 0;
        mTries = 0;
        mResendEmail.setEnabled(true);
    }

    /* ********************************************* *
     * Service Responses
     * ********************************************* */

    // ------------------------------
    // Handle Verification Response
    // ------------------------------

    @ResponseHandler(VerifyEmailResponse.class)
    public void handleVerify(Intent intent, VerifyEmailResponse response) {

        // Closes the progress dialog shown by verify before acting on the status.
        Dialogs.dismissDialogs(this);

        ServiceError status = BaseService.getStatus(intent);

        if (status == ServiceError.OK) {
            Dialogs.showToast(this, R.string.account_verified);

            // With no password there is nothing to sign in with, so the cover activity opens
            // instead.
            if (password==null) {
                startActivity(new Intent(getContext(), getCoverActivity()));
            }
            else{
                LoginParameter loginParam = new LoginParameter();
                loginParam.authMethod.set(AuthMethod.PASSWORD);
                loginParam.user.set(user);
                loginParam.password.set(password);

                Log.d(LogUtil.getTag(), "startLogin on verify success "+user + " ctx "+ctx);
                    // The sign-in is started with this activity as the second argument;
                    // handleLogin here is the handler annotated for GetAuthTokenResponse.
                    getLoginActivity().startLogin(loginParam, this);
            }
        }
        else if (status == ServiceError.ERROR) {
            // Only ERROR, a rejected code, counts as a failed try. Other statuses show a generic
            // alert and leave mTries unchanged.
            mTries++;
            BaseDialog.alert(this).setTitle(R.string.error)
                    .setText(R.string.verification_failed)
                    .setNeutralButton(android.R.string.ok)
                    .setTag(Constants.TAG_ERROR)
                    .show();
        }
        else {
            Dialogs.alert(this, status);
        }

        // Checked after every response, so once mTries reaches 3, each later response calls
        // disableSendMail again until enableSendMail resets the count.
        if (mTries >= 3) {
            disableSendMail();
        }
    }

    // ---------------------------------------------------
    // Handle Send Verification Email Operation
    // ---------------------------------------------------
    @ResponseHandler(SendEmailVerificationResponse.class)
    public void handleVerificationEmail(Intent intent, SendEmailVerificationResponse response) {

        Dialogs.dismissDialogs(this);

        ServiceError status = BaseService.getStatus(intent);

        if (status == ServiceError.OK) {
            Dialogs.showToast(this, R.string.verification_mail_sent);
            // After a successful send the button is relabelled and disabled; onResume keeps it
            // that way for an hour using the stored timestamp.
            mResendEmail.setText(R.string.verification_mail_sent);
            mResendEmail.setEnabled(false);
        } else {
            Dialogs.alert(this, status);
        }
    }

    @Override
    public void onClick(BaseDialog dialog, int which) {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Done returns RESULT_OK to the caller without verifying.
        if (id == R.id.bt_done) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.bt_resend) {
            resendEmail();
        } else if (id == R.id.bt_verify) {
            verify();
        }
    }

    public BaseLoginActivity getLoginActivity() {
        if (loginActivity == null) {
            loginActivity = createLoginActivity();
        }
        return loginActivity;
    }

    @ResponseHandler(GetAuthTokenResponse.class)
    public boolean handleLogin(Intent intent, GetAuthTokenResponse response) {
        Log.d(LogUtil.getTag(), "In BaseVerificationActivity handleLogin");

        // The login helper's sign-in dialog is closed before the result is inspected.
        getLoginActivity().getLoginHelper().dismissSignInDialog();
        ServiceError error = OperationHelper.getServiceError(intent, response);

        Log.d(LogUtil.getTag(), "Has login status : "+error);

        if (error == ServiceError.OK) {
            {
                // Once signed in, the password is dropped and the profile and account configs are
                // loaded. handleGetUserProfileAndAccountConfigsAndLogin is the handler annotated
                // for LoadUserProfileAndAccountConfigsOutput.
                password = null;
                getLoginActivity().getLoginHelper();
                BaseLoginHelper.handleUserProfileAndAccountConfigs(getContext());
            }
        }

        // The return value tells the caller whether this handler consumed the result, as the
        // profile handler's own doc describes.
        return error == ServiceError.OK;
    }

    /**
     *  Override this method to create the login activity used to sign in after verification.
     *
     * @return your login activity.
     */
    public abstract BaseLoginActivity createLoginActivity();

    /**
     * The activity started when verification succeeds and no password is known.
     */
    public abstract Class<? extends Activity> getCoverActivity();

    /**
     * The activity passed to BaseLoginHelper.startMain once the profile data has loaded.
     */
    public abstract Class<? extends Activity> getMainActivity();

    /**
     * Handles response on {@link LoadUserProfileAndAccountConfigsOutput} operation.
     *
     * @param intent current intent
     * @param response the response
     * @return whether to consume the result or not
     */
    @ResponseHandler(LoadUserProfileAndAccountConfigsOutput.class)
    public boolean handleGetUserProfileAndAccountConfigsAndLogin(Intent intent,
                                                          LoadUserProfileAndAccountConfigsOutput response) {
        Log.d(LogUtil.getTag(), "In handleGetUserProfileAndAccountConfigsAndLogin BaseVerificationActivity");
        if (response.successful.get()) {
            UserProfileInfo info = SettingsManager.getUserProfile(getContext());

            Log.d(LogUtil.getTag(), "UserProfileInfo loaded");

            String keyStoreType = info.keystore.get();

            Log.d(LogUtil.getTag(), "UserProfileInfo getKeyStore: "+keyStoreType);

            // The cloak certificate type decides which certificate check is started
            CloakCertType cloakCertType = SettingsManager.getCloakCertType(getContext());

            Log.d(LogUtil.getTag(), "In BaseVerificationActivity cloakCertType: "+cloakCertType);

            if (cloakCertType == CloakCertType.X509) {
                CSREnrollmentCloakCertInput input = new CSREnrollmentCloakCertInput();
                // KeystoreType.valueOf needs the stored string to match a constant name exactly;
                // any other value, null included, throws.
                input.keystore.set(KeystoreType.valueOf(keyStoreType));
                BaseOperations.CHECK_CSR_CLOAK_CERT.start(getContext(), input);
            } else {
                RegisterCloakCertInput input = new RegisterCloakCertInput();
                input.keystore.set(KeystoreType.valueOf(keyStoreType));
                BaseOperations.CHECK_REGISTER_CLOAK_CERT.start(getContext(), input);
            }

            // The main activity starts right after the certificate check is launched, without
            // waiting for its result.
            BaseLoginHelper.startMain(this, getMainActivity(), true);

            return true;
        }
        // An unsuccessful load returns false and leaves the result unconsumed.
        return false;
    }

}
