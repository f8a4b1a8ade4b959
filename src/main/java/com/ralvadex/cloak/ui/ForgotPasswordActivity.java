/*
 * Plugs LoginActivity into the base forgot-password screen as the class getLoginActivity returns.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;

import com.ralvadex.ui.cover.BaseForgotPasswordActivity;

public class ForgotPasswordActivity extends BaseForgotPasswordActivity {

    @Override
    public Class<? extends Activity> getLoginActivity() {
        return LoginActivity.class;
    }
}
