/*
 * Loads account-level configuration: one method queues the account-configs operation, the other
 * fetches the cloak_cert_expiry setting synchronously and stores it in settings as an integer.
 */
package com.ralvadex.service.helper;

import android.content.Context;
import android.util.Log;

import com.ralvadex.common.BuildConfig;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.model.LoadAccountConfigsInput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.account.config.AccountConfigInfo;
import com.ralvadex.ws.client.model.account.config.GetAccountConfigRequest;
import com.ralvadex.ws.client.model.account.config.GetAccountConfigResponse;
import com.ralvadex.ws.client.model.common.UserCredential;

public class AccountConfigHelper {

    public static void loadAccountConfig(Context appContext) {

        Log.d(LogUtil.getTag(), "In loadAccountConfig");
        // The account is only logged here; the queued input carries no fields set by this method.
        String account = UserCredential.current(appContext).account.get();

        LoadAccountConfigsInput input = new LoadAccountConfigsInput();

        Log.d(LogUtil.getTag(), "loadAccountConfigs Account: " + account);

		BaseOperations.LOAD_ACCOUNT_CONFIGS.start(appContext, input);
    }

	public static Boolean loadCloakCertExpiry(Context appContext) {
		String account = UserCredential.current(appContext).account.get();
		// In release builds the "default" account skips the request and reports success.
		if (!BuildConfig.DEBUG && "default".equals(account)) {
			return true;
		}
		GetAccountConfigRequest request = new GetAccountConfigRequest(appContext);
		request.name.set("cloak_cert_expiry");
		request.account.set(account);
		GetAccountConfigResponse response = new GetAccountConfigResponse();
		// getResponse fills the response object in place, and its result is checked right after.
		ApiManager.getInstance(appContext).getClient().getResponse(request, response);
		if (response.isOk()) {
			AccountConfigInfo config = response.item.get();
			String configName =  config.getName();
			String configValue =config.getValue();
			// Success needs both an OK response and a returned config with the same name;
			// Integer.parseInt throws NumberFormatException if the value is not a decimal integer.
			if ("cloak_cert_expiry".equals(configName)) {
				Log.d(LogUtil.getTag(), "In RegisterCloakCertProcessor bf set cloak cert expiry. configName "
						+ configName + " configValue " + configValue);
				SettingsManager.setCloakCertExpiry(appContext, Integer.parseInt(configValue));
				return true;
			}
		} else {
			Log.e(LogUtil.getTag(), "In AccountConfigHelper setCloakCertExpiry, serviceError " + response.getServiceError());
		}
		// A failed response or a different config name returns false.
		return false;

    }



}
