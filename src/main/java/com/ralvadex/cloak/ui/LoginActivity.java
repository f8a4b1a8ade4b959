/*
 * A login screen built on BaseLoginActivity that plugs in LoginHelper and names MainActivity as
 * the main activity. It opens ForgotPasswordActivity for password reset and answers profile and
 * account config responses only by logging.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.utils.LoginHelper;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

public class LoginActivity extends BaseLoginActivity {

    private boolean sendResult = false;
    @Override protected BaseLoginHelper createLoginHelper() {
        return new LoginHelper(this);
    }

    @Override public Class<? extends Activity> getMainActivity() {
        return MainActivity.class;
    }


    @Override
    protected void showForgotPassword() {
        Log.d(LogUtil.getTag(), "In LoginActivity showForgotPassword");
        Intent reset = new Intent(this, ForgotPasswordActivity.class);
        // Starts the reset screen with the extra "mode" set to 1.
        reset.putExtra("mode", 1);
        startActivity(reset);
        // Finishing removes the login screen from the back stack, so back from the reset screen
        // does not return here.
        this.finish();
    }

    /**
     * Runs for LoadUserProfileAndAccountConfigsOutput responses. On success it only logs that the
     * stored profile was loaded and whether it has a keystore.
     */
    @ResponseHandler(LoadUserProfileAndAccountConfigsOutput.class)
    public void handleGetUserProfileAndAccountConfigs(Intent intent, LoadUserProfileAndAccountConfigsOutput output) {
        Log.d(LogUtil.getTag(), "In handleGetUserProfileAndAccountConfigs LoginActivity");
        // Unboxes the success flag, so a null value would throw. A failed response is ignored.
        if (output.successful.get().booleanValue()) {
            UserProfileInfo info = SettingsManager.getUserProfile(this.getContext());
            Log.d(LogUtil.getTag(), "UserProfileInfo loaded");

            // Logs only whether a keystore is present, never its contents.
            Log.d(LogUtil.getTag(), "UserProfileInfo has keystore: "+(info.keystore.get() != null));
        }
 }

}
