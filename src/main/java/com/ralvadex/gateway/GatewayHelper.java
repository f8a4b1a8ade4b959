/*
 * Runs sign-in through a mobile token account. pickAccount checks Google Play Services, then opens
 * the system account chooser for two token account types or shows an install dialog. The hosting
 * activity must forward its activity results and dialog clicks to onActivityResult and onClick.
 * Request code 600 returns from the Play Services dialog and re-runs pickAccount; 604 brings back
 * the chosen account name. startGatewayLogin then saves the token's details to the UserCredential
 * and starts the LOGIN operation.
 */
package com.ralvadex.gateway;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.compat.function.Consumer;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.helper.ApiHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.ui.helper.IntentHelper;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.auth.AuthMethod;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * All members are static and keep no state; the request codes and dialog tag link the calls
 * together.
 */
public class GatewayHelper {

    /**
     * Prompt the user to pick a scanable gateway token account
     *
     * @param context Activity
     */
    public static void pickAccount(BaseActivity context) {

        Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount");
        /* Check if Google Play Services available */
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {

            if(apiAvailability.isUserResolvableError(status)) {
                // Request code 600 is the one onActivityResult checks to re-run pickAccount once
                // the user resolves the problem.
                apiAvailability.showErrorDialogFragment(context, status, 600);
            } else {
                // When the error can't be fixed from a dialog, only a toast is shown and no result
                // callback follows.
                Dialogs.showToast(context, R.string.install_play_service);
            }

            return;
        }

        // The chooser is shown only when some installed activity handles this action; otherwise
        // the install dialog appears.
        if (IntentHelper.isActivityAvailable(context, "com.ralvadex.token.SCAN")) {

            // Show list of mobile tokens available
            Intent intent = AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.clault.token", "com.clault.token.v2"},
                    true, null, null, null, null);

            // With alwaysPromptForAccount set to true, the chooser appears even if only one
            // matching account exists. Result code 604 routes the pick back through
            // onActivityResult.
            context.startActivityForResult(intent, 604);
        } else {

            // The tag is how onClick recognises this dialog, so it must match the tag checked
            // there.
            BaseDialog.alert(context)
                    .setTag(Constants.TAG_MOBILE_TOKEN)
                    .setText(R.string.mobile_token_not_installed)
                    .setCancelable(true)
                    .setPositiveButton(R.string.install_mobile_token)
                    .setNegativeButton(R.string.button_text_cancel)
                    .show();
        }
    }

    /**
     * Handle the response from an activity result.
     *
     * @param reqCode Request code
     * @param resCode Result code
     * @param data Intent data
     * @param resultHandler Handler to call if picker was canceled, fails, or gateway login starts
     * @return True if the response was handled, false if something else should handle it
     */
    public static boolean onActivityResult(BaseActivity context, int reqCode, int resCode, Intent data, Consumer<Boolean> resultHandler) {

        Log.d(LogUtil.getTag(), "In GatewayHelper onActivityResult");
        if (reqCode == 600) {

            Log.d(LogUtil.getTag(), "In GatewayHelper onActivityResult REQ_GOOGLE_PLAY_SERVICES");
            // On success the flow restarts from pickAccount, which may show another dialog or the
            // chooser; resultHandler is not called on this path.
            if (resCode == Activity.RESULT_OK) {

                // Pick account
                pickAccount(context);
            } else {
                // Any other result, cancel included, reports false.
                resultHandler.accept(false);
            }

            // Both branches count as handled, so the caller should not process this result
            // further.
            return true;
        }

        if (reqCode == 604) {

            Log.d(LogUtil.getTag(), "In GatewayHelper onActivityResult REQ_PICK_GATEWAY");
            if (resCode == Activity.RESULT_OK) {

                // A successful result without data is treated as a failure.
                if (data == null) {

                    Log.w(LogUtil.getTag(), "No data in intent response.");
                    resultHandler.accept(false);
                } else {
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_TYPE" + data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_NAME" + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ANDROID_PACKAGE_NAME" + data.getStringExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_AUTHENTICATOR_RESPONSE" + data.getStringExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_MANAGER_RESPONSE" + data.getStringExtra(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_SESSION_BUNDLE" + data.getStringExtra("accountSessionBundle"));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNT_STATUS_TOKEN" + data.getStringExtra("accountStatusToken"));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ACCOUNTS" + data.getStringExtra(AccountManager.KEY_ACCOUNTS));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_AUTH_FAILED_MESSAGE" + data.getStringExtra(AccountManager.KEY_AUTH_FAILED_MESSAGE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_AUTH_TOKEN_LABEL" + data.getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_AUTHENTICATOR_TYPES" + data.getStringExtra(AccountManager.KEY_AUTHENTICATOR_TYPES));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_AUTHTOKEN");
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_BOOLEAN_RESULT" + data.getStringExtra(AccountManager.KEY_BOOLEAN_RESULT));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_CALLER_PID" + data.getStringExtra(AccountManager.KEY_CALLER_PID));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_CALLER_UID" + data.getStringExtra(AccountManager.KEY_CALLER_UID));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ERROR_CODE" + data.getStringExtra(AccountManager.KEY_ERROR_CODE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_ERROR_MESSAGE" + data.getStringExtra(AccountManager.KEY_ERROR_MESSAGE));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_INTENT" + data.getStringExtra(AccountManager.KEY_INTENT));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_LAST_AUTHENTICATED_TIME" + data.getStringExtra(AccountManager.KEY_LAST_AUTHENTICATED_TIME));
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_PASSWORD");
                    Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount KEY_USERDATA" + data.getStringExtra(AccountManager.KEY_USERDATA));
                    // The chosen account name is the only extra used later; the logging above it
                    // has no effect on the flow.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Log.d(LogUtil.getTag(), "In GatewayHelper onActivityResult REQ_PICK_GATEWAY accountName " + accountName);
                    // An empty name shows a toast and passes false to resultHandler.
                    if (TextUtil.isEmpty(accountName)) {

                        Dialogs.showToast(context, R.string.invalid_gateway_account);
                        resultHandler.accept(false);
                    } else {
                        // The handler receives whether startGatewayLogin started the login.
                        resultHandler.accept(startGatewayLogin(context, accountName));
                    }
                }
            } else if (resCode == Activity.RESULT_CANCELED) {

                Log.d(LogUtil.getTag(), "In GatewayHelper pickAccount RESULT_CANCELED");
                resultHandler.accept(false);
            }

            return true;
        }

        // Any other request code is left to the caller.
        return false;
    }

    /**
     * Handle dialog events
     *
     * @param dialog Dialog instance
     * @param button Button number
     * @return True if handled, false otherwise
     */
    public static boolean onClick(BaseActivity context, BaseDialog dialog, int button) {

        // Only the mobile token dialog is handled; every other dialog returns false.
        if (TextUtil.equal(dialog.getTag(), Constants.TAG_MOBILE_TOKEN)) {

            // The positive button opens the store page; negative, neutral or any other button only
            // logs.
            if (button == Dialog.BUTTON_POSITIVE) {

                // Open play store to find the mobile token app
                IntentHelper.openPlayStore(context, "com.clault.token");
            } else {

                Log.d(LogUtil.getTag(), "User canceled token installation");
            }

            return true;
        }

        return false;
    }

    /**
     * Begin gateway login for the specified account.
     *
     * @param context BaseActivity instance
     * @param tokenAccountName Mobile token account name
     * @return True if gateway login started, false otherwise
     */
    public static boolean startGatewayLogin(BaseActivity context, String tokenAccountName) {

        Log.d(LogUtil.getTag(), "Starting gateway login for " + tokenAccountName);
        Optional<GatewayTokenV2> gatewayToken = TokenUtil.getTokenV2FromName(tokenAccountName);

        // When no token matches the name, this returns false before the saved credential is
        // touched.
        if (!gatewayToken.isPresent()) {

            Log.w(LogUtil.getTag(), "No token found for account: " + tokenAccountName);
            return false;
        }

        GatewayTokenV2 token = gatewayToken.get();

        // Set the user credential information
        UserCredential cred = UserCredential.load(context);
        // The credential is saved before the request is sent, so the gateway fields stay stored
        // whatever LOGIN later returns.
        cred.authMethod.set(AuthMethod.GATEWAY_TOKEN);
        cred.tokenAccountName.set(token.account);
        cred.gatewayUserId.set(token.userId);
        cred.gatewayTokenId.set(token.tokenId);
        cred.user.set(token.email);
        cred.save(context);

        // Build the request
        GetAuthTokenRequest request = new GetAuthTokenRequest(context);
        // The request repeats the credential's fields and adds the account name as passed in and
        // the device type.
        request.method.set(AuthMethod.GATEWAY_TOKEN);
        request.account.set(token.account);
        request.user.set(token.email);
        request.gatewayTokenId.set(token.tokenId);
        request.gatewayUserId.set(token.userId);
        request.tokenAccountName.set(tokenAccountName);
        request.deviceType.set(PhoneUtil.DEVICE_TYPE);

        // Send the request
        ApiHelper.getInstance(context).setSigningIn(true);
        // True means the LOGIN operation was started, not that sign-in succeeded.
        BaseOperations.LOGIN.start(context, request);
        return true;
    }
}
