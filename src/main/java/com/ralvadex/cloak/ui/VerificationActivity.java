/*
 * Plugs this app's screens into the shared verification flow. The base activity gets new
 * LoginActivity instances, plus MainActivity and CoverActivity as the classes to open.
 */
package com.ralvadex.cloak.ui;

import android.app.Activity;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.ui.cover.BaseLoginActivity;
import com.ralvadex.ui.widget.BaseVerificationActivity;

public class VerificationActivity extends BaseVerificationActivity {

  @Override
  public BaseLoginActivity createLoginActivity() {
    return new LoginActivity();
  }

  @Override
  public Class<? extends Activity> getMainActivity() {
    return MainActivity.class;
  }

  @Override
  public Class<? extends Activity> getCoverActivity() {
    return CoverActivity.class;
  }
}
