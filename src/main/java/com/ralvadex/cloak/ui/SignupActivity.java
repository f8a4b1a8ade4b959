/*
 * Signup screen that tells its base class to use LoginActivity as its login screen.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;

import com.ralvadex.ui.cover.BaseSignupActivity;

public class SignupActivity extends BaseSignupActivity {

    @Override
    public Class<? extends Activity> getLoginActivity() {
        return LoginActivity.class;
    }
}
