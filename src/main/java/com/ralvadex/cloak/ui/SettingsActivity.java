/*
 * Two buttons drive the screen: change password opens the form dialog, whose server result comes
 * back to handleChangePassword, and sign out asks for confirmation in an alert whose clicks reach
 * the handler registered under TAG_SIGN_OUT. The form and its progress dialog are tracked by two
 * different tags, CloakConstants.TAG_CHANGE_PWD and Constants.TAG_CHANGE_PWD, and the response
 * handler finds and closes each of them by its tag rather than by holding the dialog objects.
 */
package com.ralvadex.cloak.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.DialogHandler;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.widget.ChangePasswordDialog;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordResponse;

/**
 * Settings: changes the password through ChangePasswordDialog, and signs out. Signing out is
 * done by MainActivity, which starts this screen for result: a confirmed sign-out returns
 * RESULT_OK with "res_sign_out" set.
 */
public class SettingsActivity extends CloakActivity {

    public static final String RES_SIGN_OUT = "res_sign_out";

    /**
     * Prefixed with the class name to keep it apart from dialog tags used elsewhere; the alert and
     * its click handler are matched only through this tag.
     */
    private static final String TAG_SIGN_OUT = SettingsActivity.class.getName() + ".tag_sign_out";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();

        findViewById(R.id.settings_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePassword();
            }
        });
        findViewById(R.id.settings_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog.alert(SettingsActivity.this)
                        .setTag(TAG_SIGN_OUT)
                        .setTitle(R.string.sign_out)
                        .setText(R.string.sign_out_prompt)
                        .setPositiveButton(android.R.string.yes)
                        .setNegativeButton(android.R.string.no)
                        .show();
            }
        });

        // Registered on every create, so each new instance of the activity has a handler for this
        // tag.
        addDialogHandler(TAG_SIGN_OUT, new DialogHandler() {
            @Override
            public boolean onClick(BaseActivity act, BaseDialog dialog, Bundle extras, int which) {
                // Only the positive button signs out; the negative one just closes the alert, and
                // both clicks are reported as handled.
                if (which == Dialog.BUTTON_POSITIVE) {
                    setResult(RESULT_OK, new Intent().putExtra(RES_SIGN_OUT, true));
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * The dialog takes its title as a string resource id in its arguments. Only one is shown at a
     * time.
     */
    private void showChangePassword() {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        Bundle args = new Bundle();
        args.putInt(BaseDialog.ARG_TITLE, R.string.change_password);
        dialog.setArguments(args);
        Dialogs.show(this, dialog, CloakConstants.TAG_CHANGE_PWD, false);
    }

    /**
     * On success the dialog closes; on failure it stays open and shows why.
     */
    @ResponseHandler(ChangePasswordResponse.class)
    public void handleChangePassword(Intent intent, ChangePasswordResponse response) {
        // The dialog shows its progress under the library's own tag.
        Dialogs.dismissDialog(this, Constants.TAG_CHANGE_PWD);
        ServiceError error = OperationHelper.getServiceError(intent, response);
        Log.d(LogUtil.getTag(), "Change password result: " + error);
        // OK is compared first, so a null error falls through to the failure path instead of
        // throwing.
        if (ServiceError.OK.equals(error)) {
            Dialogs.dismissDialog(this, CloakConstants.TAG_CHANGE_PWD);
            Dialogs.showToast(this, R.string.password_changed);
            return;
        }
        // No error at all is reported as a client exception, so the user still sees a message.
        if (error == null) {
            error = LocalError.CLIENT_EXCEPTION;
        }
        Fragment f = getSupportFragmentManager().findFragmentByTag(CloakConstants.TAG_CHANGE_PWD);
        // When the form is still shown the message goes onto it and it stays open; when the tag
        // finds nothing, the error appears in an alert instead.
        if (f instanceof ChangePasswordDialog) {
            ((ChangePasswordDialog) f).setFormErrMsg(StatusMessageHelper.getMessage(this, error));
        } else {
            Dialogs.alert(this, error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller receives RESULT_CANCELED without
                // the sign-out extra.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
