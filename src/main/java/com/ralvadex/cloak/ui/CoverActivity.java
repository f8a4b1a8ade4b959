/*
 * Cover screen that gives the base cover activity two drawables and names the activities for
 * login, signup and the main screen. It also supplies a LoginHelper bound to this activity.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.LoginHelper;
import com.ralvadex.ui.BaseLoginHelper;
import com.ralvadex.ui.cover.BaseCoverActivity;

public class CoverActivity extends BaseCoverActivity {
    public CoverActivity() {
        super(new int[]{
                R.drawable.cover_default,
                R.drawable.cover_features
        });
    }

    @Override
    public Class<? extends Activity> getLoginActivity() {
        return LoginActivity.class;
    }

    @Override
    public Class<? extends Activity> getSignupActivity() {
        return SignupActivity.class;
    }

    @Override
    public Class<? extends Activity> getMainActivity() {
        return MainActivity.class;
    }

    @Override
    protected BaseLoginHelper createLoginHelper() {
        return new LoginHelper(this);
    }
}
