/*
 * Base for login screens: it builds the subclass's login helper once and turns auth-token
 * responses into screen outcomes. handleLogin passes every status, with the user and pwd fields,
 * to the helper and reports whether it was OK. handleGatewayLogin branches three ways. OK starts
 * the profile and config handling. EMAIL_NOT_VERIFIED opens the helper's verification activity
 * with a user name. Any other status shows an alert and clears the login cache.
 */
package com.ralvadex.ui.cover;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.compat.function.Objects;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;

public abstract class CoreLoginActivity extends BaseActivity {

    private BaseLoginHelper loginHelper;

    /**
     * The helper is created on the first call and reused after that. requireNonNull guards against
     * createLoginHelper returning null.
     */
    public BaseLoginHelper getLoginHelper() {
        if (loginHelper == null) {
            loginHelper = createLoginHelper();
        }
        return Objects.requireNonNull(loginHelper);
    }

    public abstract Class<? extends Activity> getMainActivity();
    protected abstract BaseLoginHelper createLoginHelper();

    @Override
    public void onClick(BaseDialog dialog, int which) {
    }

    @Override
    protected boolean isLockable() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Passed to the helper in handleLogin. Nothing in this class assigns them, so subclasses must
     * set them before the result arrives, or null is passed.
     */
    protected String user;
    protected String pwd;

    public boolean handleLogin(Intent intent, GetAuthTokenResponse output) {
        Log.d(LogUtil.getTag(), "Handling login result.");
        getLoginHelper().dismissSignInDialog();
        ServiceError status = OperationHelper.getServiceError(intent, output);

        Log.d(LogUtil.getTag(), "Has login getStatus : " + status);

        // The helper gets every status, including failures. The return value is true only for OK.
        getLoginHelper().handleLogin(status, this.user, this.pwd);
        return status == ServiceError.OK;
    }

    public boolean handleGatewayLogin(Intent intent, GetAuthTokenResponse output) {
        Log.d(LogUtil.getTag(), "Handling gateway login result.");
        // Without a BaseActivity from the helper, this returns false before dismissing the sign-in
        // dialog.
        BaseActivity activity = getLoginHelper().getActivity(BaseActivity.class);
        if (activity == null) {
            return false;
        }

        getLoginHelper().dismissSignInDialog();
        ServiceError status = OperationHelper.getServiceError(intent, output);

        Log.d(LogUtil.getTag(), "Has gateway login getStatus : " + status);

        if(status== ServiceError.OK){
            BaseLoginHelper.handleUserProfileAndAccountConfigs(getContext());
            return true;
        }else if (status == ServiceError.EMAIL_NOT_VERIFIED) {
            // Fall back to the e-mail from the response when no user name is stored
            String utmp = ApiManager.getInstance(getContext()).getCredential().user.get();
            Log.d(LogUtil.getTag(), "email not verified, userName: " + utmp);
            if (TextUtil.isEmpty(utmp)) {
                Log.d(LogUtil.getTag(), "empty userName, email: " + output.email.get());
                utmp = output.email.get();
            }
            Intent vintent = new Intent(getContext(), getLoginHelper().getVerificationActivity());
            vintent.putExtra("uname", utmp);
            activity.startActivity(vintent);
            // Returns true because the flow goes on in the verification activity.
            return true;
        }else {
            // Any other status alerts the user, clears the cached login and returns false.
            Log.d(LogUtil.getTag(), "Login ERROR: " + status.getMessage());
            Dialogs.alert(activity, status);
            getLoginHelper().clearLoginCache();
            return false;
        }

    }

}
