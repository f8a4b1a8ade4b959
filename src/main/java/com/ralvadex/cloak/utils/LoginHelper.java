/*
 * Binds the shared login flow to this app's screens and service: CoverActivity is the login
 * activity, VerificationActivity handles verification, and BaseService is the service type. The
 * constructor hands the activity to the base class and also keeps its own reference.
 */
package com.ralvadex.cloak.utils;

import android.app.Activity;
import android.app.Service;

import com.ralvadex.cloak.ui.CoverActivity;
import com.ralvadex.cloak.ui.VerificationActivity;
import com.ralvadex.service.BaseService;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseLoginHelper;

public class LoginHelper extends BaseLoginHelper {
    private BaseActivity context;

    public LoginHelper(BaseActivity context) {
        super(context);
        this.context = context;
    }

    @Override
    public Class<? extends Activity> getLoginActivity() {
        return CoverActivity.class;
    }

    @Override
    public Class<? extends Activity> getVerificationActivity() {
        return VerificationActivity.class;
    }

    @Override
    public Class<? extends Service> getServiceType() {
        return BaseService.class;
    }
}
