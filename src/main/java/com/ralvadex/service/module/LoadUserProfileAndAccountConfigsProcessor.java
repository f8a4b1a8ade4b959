/*
 * Loads the signed-in user's profile and then the account configuration list from the server,
 * storing both in local settings through SettingsManager. doWork reuses one ApiClient for two
 * requests in a fixed order: first the profile request, keyed by the credential's user value, then
 * the config query, keyed by the credential's account id. A failure in the profile step returns
 * before any config is requested. The config step applies each recognized name/value pair to its
 * setting and ignores unknown names.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsInput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.config.AccountConfigInfo;
import com.ralvadex.ws.client.model.account.config.QueryAccountConfigsForCloakRequest;
import com.ralvadex.ws.client.model.account.config.QueryAccountConfigsForCloakResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.user.UserProfileInfo;
import com.ralvadex.ws.client.model.user.admin.GetUserProfileRequest;
import com.ralvadex.ws.client.model.user.admin.GetUserProfileResponse;

import java.util.List;

public class LoadUserProfileAndAccountConfigsProcessor extends ServiceProcessor {
    private static final String QUERY_NAME = "account_config_query";

    public LoadUserProfileAndAccountConfigsProcessor(BaseService service) {
        super(service, LoadUserProfileAndAccountConfigsInput.class, LoadUserProfileAndAccountConfigsOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model input, final Model output) {
        UserCredential userCredential = getUserCredential();
        // The credential's user value is sent as the profile email, and unlike the account id
        // below it gets no emptiness check.
        String mEmail = userCredential.user.get();

        GetUserProfileRequest userProfileRequest = new GetUserProfileRequest(getContext());
        userProfileRequest.email.set(mEmail);
        GetUserProfileResponse userProfileResponse = new GetUserProfileResponse();
        ApiClient cloakSyncClient = ApiManager.getInstance(getContext()).getClient();
        cloakSyncClient.getResponse(userProfileRequest, userProfileResponse);
        // On a failed profile reply nothing is stored and CLIENT_QUERY_USER_PROFILE_ERROR is
        // returned.
        if (!userProfileResponse.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to get user profile from server: " + userProfileResponse.errorMessage);
            return LocalError.CLIENT_QUERY_USER_PROFILE_ERROR;
        }
        UserProfileInfo info = userProfileResponse.profile.get();
        Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor UserProfileInfo loaded");
        // Only whether a keystore is present is logged, never its content.
        Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor UserProfileInfo has keystore: " + (info.keystore.get() != null));
        // The profile is saved before the account id is checked. A credential with no account
        // therefore still leaves the new profile stored while the method returns
        // CLIENT_NO_SESSION.
        SettingsManager.setUserProfile(getContext(), info);

        // Now get account configs
        String mAccountId = userCredential.account.get();
        if (TextUtil.isEmpty(mAccountId)) {
            Log.w(LogUtil.getTag(), "No account in user credential.");
            return LocalError.CLIENT_NO_SESSION;
        }

        Log.d(LogUtil.getTag(), "Loading config for account: " + mAccountId);

        // use the REST API to retrieve the account configs
        QueryAccountConfigsForCloakRequest configRequest = new QueryAccountConfigsForCloakRequest(getContext());
        configRequest.account.set(mAccountId);
        QueryAccountConfigsForCloakResponse configResponse = new QueryAccountConfigsForCloakResponse();
        // The client from the profile step carries this request too, and the result is read back
        // from configResponse.
        cloakSyncClient.getResponse(configRequest, configResponse);
        // A config failure returns CLIENT_QUERY_ACCOUNT_CONFIG_ERROR but leaves the profile saved
        // above in place.
        if (!configResponse.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving account config list from server: " + configResponse.errorMessage);
            return LocalError.CLIENT_QUERY_ACCOUNT_CONFIG_ERROR;
        }
        List<AccountConfigInfo> configList = configResponse.list.get();


        Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor list size " + configList.size());
        // Names must match exactly and with case, and unknown names are ignored. A non-numeric
        // value for an integer setting makes parseInt throw NumberFormatException, and an unknown
        // enum name makes valueOf throw IllegalArgumentException. Either exception ends doWork
        // with the profile and all earlier entries already applied.
        for (AccountConfigInfo entry : configList) {
            String configName = entry.getName();
            String configValue = entry.getValue();
            Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor configName " + configName + " configValue " + configValue);
            if ("screen_lock_timeout".equals(configName)) {
                // Example: "30" stores 30, while "30s" throws.
                SettingsManager.setScreenLockTimeout(getContext(), Integer.parseInt(configValue));
            } else if ("cloak_cert_type".equals(configName)) {
                Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor bf set cloak cert type. configName " + configName + " configValue " + configValue);
                // valueOf needs the exact, case-sensitive constant name in CloakCertType.
                SettingsManager.setCloakCertType(getContext(), CloakCertType.valueOf(configValue));
            } else if ("cloak_file_key_type".equals(configName)) {
                // The same exact-name rule holds for CloakFileKeyType.
                SettingsManager.setCloakFileKeyType(getContext(), CloakFileKeyType.valueOf(configValue));
            } else if ("cloak_cert_expiry".equals(configName)) {
                Log.d(LogUtil.getTag(), "In LoadUserProfileAndAccountConfigsProcessor bf set cloak cert expiry. configName " + configName + " configValue " + configValue);
                SettingsManager.setCloakCertExpiry(getContext(), Integer.parseInt(configValue));
            } else if ("cache_size".equals(configName)) {
                SettingsManager.setCacheSize(getContext(), Integer.parseInt(configValue));
            } else if ("periodic_refresh_sol".equals(configName)) {
                SettingsManager.setPeriodicRefreshSol(getContext(), Integer.parseInt(configValue));
            } else if ("use_archived_cloak_cert".equals(configName)) {
                // The value may come as true/false or as 0/1; anything else is ignored
                if (!(configValue.equals("true") || configValue.equals("false"))) {
                    if (!(configValue.equals("0") || configValue.equals("1"))) {
                        continue;
                    } else {
                        // Only "0" or "1" reach this line, so the integer setter receives 0 or 1.
                        SettingsManager.setUseArchivedCloakCert(getContext(), Integer.parseInt(configValue));
                    }
                } else {
                    // The text here is exactly "true" or "false", so parseBoolean gives the
                    // matching value.
                    SettingsManager.setUseArchivedCloakCert(getContext(), Boolean.parseBoolean(configValue));
                }
            } else if ("share_via_chat".equals(configName)) {
                // parseBoolean gives true only for "true" in any case, so "1" or "yes" store
                // false.
                SettingsManager.setShareViaChat(getContext(), Boolean.parseBoolean(configValue));
            }
        }

        // OK is returned even when the config list held no recognized names.
        return ServiceError.OK;
    }
}
