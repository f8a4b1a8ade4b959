/*
 * A dialog that collects the current password, a new password and its confirmation, checks them
 * locally, and shows errors next to each field in the layout's message views. When the input
 * passes, it shows a progress dialog and encrypts the old and new passwords with AES-CBC keyed by
 * the service app secret. It then starts the CHANGE_PASSWORD operation for the stored user. The
 * three field texts are written to the saved state and put back when the dialog is rebuilt.
 */
package com.ralvadex.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvadex.common.R;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordRequest;

import java.nio.charset.Charset;

/**
 * To change password.
 *
 */
public class ChangePasswordDialog extends BaseDialog {
    /**
     * Key to store old password on orientation change, etc.
     */
    protected static final String EX_PWD = "pwd";

    /**
     * Key to store new password 1 on orientation change, etc.
     */
    protected static final String EX_PWD_1 = "pwd1";

    /**
     * Key to store new password 2 on orientation change, etc.
     */
    protected static final String EX_PWD_2 = "pwd2";

    /**
     * Works only after onCreateDialog has bound formErrMsg; called earlier, the field is still
     * null.
     */
    public void setFormErrMsg(String msg){
        formErrMsg.setText(msg);
    }
    /**
     * Bound in onCreateDialog and cleared before each validation pass.
     */
    TextView formErrMsg;
    TextView currentPasswordErrMsg;
    TextView newPasswordErrMsg;
    TextView confirmNewPasswordErrMsg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.change_password_layout);
        // The arguments must hold a string resource id under "arg_title".
        dialog.setTitle(getArguments().getInt("arg_title"));

        final EditText pwd = (EditText) dialog.findViewById(R.id.et_old_password_field);
        final EditText pwd1 = (EditText) dialog.findViewById(R.id.et_password_field);
        final EditText pwd2 = (EditText) dialog.findViewById(R.id.et_password_confirm_field);
        formErrMsg = (TextView) dialog.findViewById(R.id.form_error_message);
        currentPasswordErrMsg = (TextView) dialog.findViewById(R.id.current_password_error_message);
        newPasswordErrMsg = (TextView) dialog.findViewById(R.id.new_password_error_message);
        confirmNewPasswordErrMsg = (TextView) dialog.findViewById(R.id.confirm_new_password_error_message);

        // Starts with empty error views so no layout text shows before the first submit.
        clearErrorMessages();

        Button buttonChange = (Button) dialog.findViewById(R.id.button_change);

        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed before validation, so input made only of spaces counts as
                // empty.
                String pwdVal = TextUtil.trimText(pwd);
                String pwd1Val = TextUtil.trimText(pwd1);
                String pwd2Val = TextUtil.trimText(pwd2);

                changePassword(pwdVal, pwd1Val, pwd2Val);
            }
        });

        // Non-null only when the dialog is recreated; restores the texts that onSaveInstanceState
        // wrote under the same keys.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EX_PWD)) {
                pwd.setText(savedInstanceState.getString(EX_PWD));
            }

            if (savedInstanceState.containsKey(EX_PWD_1)) {
                pwd1.setText(savedInstanceState.getString(EX_PWD_1));
            }

            if (savedInstanceState.containsKey(EX_PWD_2)) {
                pwd2.setText(savedInstanceState.getString(EX_PWD_2));
            }
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Looks up the fields again by the ids used in onCreateDialog, because the EditText
        // references there are local variables.
        Dialog dialog = getDialog();

        EditText pwdText = ((EditText) dialog.findViewById(R.id.et_old_password_field));
        EditText pwdText1 = ((EditText) dialog.findViewById(R.id.et_password_field));
        EditText pwdText2 = ((EditText) dialog.findViewById(R.id.et_password_confirm_field));

        outState.putString(EX_PWD, pwdText.getText().toString());
        outState.putString(EX_PWD_1, pwdText1.getText().toString());
        outState.putString(EX_PWD_2, pwdText2.getText().toString());
    }

    private  void clearErrorMessages() {
        formErrMsg.setText("");
        currentPasswordErrMsg.setText("");
        newPasswordErrMsg.setText("");
        confirmNewPasswordErrMsg.setText("");
    }

    protected void changePassword(String oldPassword, String newPassword, String confirmNewPassword) {
        BaseActivity activity = (BaseActivity) getActivity();

        // A dialog detached from its activity does nothing.
        if (activity == null) {
            return;
        }

        // Clearing first keeps messages from an earlier attempt from lingering beside fields that
        // are now valid.
        clearErrorMessages();

        // Every empty field is flagged in one pass before returning. For example, old "abc", new
        // empty and confirm "x" marks only the new field and never reaches the mismatch check.
        if (TextUtil.isEmpty(oldPassword) || TextUtil.isEmpty(newPassword) || TextUtil.isEmpty(confirmNewPassword)){
            if (TextUtil.isEmpty(oldPassword)) {
                currentPasswordErrMsg.setText(R.string.required_field);
            }
            if (TextUtil.isEmpty(newPassword)) {
                newPasswordErrMsg.setText(R.string.required_field);
            }
            if (TextUtil.isEmpty(confirmNewPassword)) {
                confirmNewPasswordErrMsg.setText(R.string.required_field);
            }
            return;
        }

        // Both new-password fields get the mismatch message.
        if(!TextUtil.equal(newPassword, confirmNewPassword, false)){
            newPasswordErrMsg.setText(R.string.toast_mismatch_password);
            confirmNewPasswordErrMsg.setText(R.string.toast_mismatch_password);
            return;
        }

        BaseDialog.progress(activity)
                .setText(R.string.please_wait)
                .setCancelable(false)
                .setTag(Constants.TAG_CHANGE_PWD)
                .setAllowMultiple(false)
                .show();

        // The stored credential's user value fills both the name and the email of the request.
        UserCredential cred = UserCredential.load(activity);

        byte[] oldPass = oldPassword==null?null:oldPassword.getBytes(Charset.forName("UTF-8"));
        byte[] newPass = oldPassword==null?null:newPassword.getBytes(Charset.forName("UTF-8"));
        // The app secret serves as the AES key for both ciphertexts.
        byte[] appSecret = ApiManager.getInstance(activity).getServiceApi().appSecret.asBytes();

        // Empty old-password bytes or an empty app secret abort with a ServiceException carrying
        // CLIENT_EXCEPTION.
        if (TextUtil.isEmpty(oldPass) || TextUtil.isEmpty(appSecret)) {
            throw new ServiceException(LocalError.CLIENT_EXCEPTION);
        }

        // both passwords are encrypted with the app secret and one random IV
        try {
            byte[] iv = AesCipher.randomIV();
            String encryptedOldPass=AesCipher.cbc().withIV(iv).encrypt(oldPass).withKey(appSecret).asBase64();
            String encryptedNewPass=AesCipher.cbc().withIV(iv).encrypt(newPass).withKey(appSecret).asBase64();
            ChangePasswordRequest input = new ChangePasswordRequest(activity);
            input.origPassword.set(encryptedOldPass);
            input.password.set(encryptedNewPass);
            input.newPassword.set(newPassword);
            input.name.set(cred.user.get());
            input.email.set(cred.user.get());
            // The IV is sent with the request as Base64, next to the two ciphertexts.
            input.iv.set(TextUtil.asBase64(iv));
            BaseOperations.CHANGE_PASSWORD.start(activity, input);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to encrypt original password.", e);
            throw new ServiceException(LocalError.CLIENT_EXCEPTION);
        }
    }
}
