/*
 * Fetches the account configuration list from the server for the account in the current user
 * credential, and writes each recognized entry into local settings through SettingsManager. doWork
 * runs three steps in order: it checks that the credential holds an account id, sends one
 * QueryAccountConfigsForCloakRequest through the shared ApiClient, and then walks the returned
 * name/value pairs, mapping each known name to its setter. Names that match no branch are skipped
 * without error. Settings are written one entry at a time during the walk, with no batch commit at
 * the end.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadAccountConfigsInput;
import com.ralvadex.service.model.LoadAccountConfigsOutput;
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

import java.util.List;

public class LoadAccountConfigsProcessor extends ServiceProcessor {
    private static final String QUERY_NAME = "account_config_query";

    public LoadAccountConfigsProcessor(BaseService service) {
        super(service, LoadAccountConfigsInput.class, LoadAccountConfigsOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model input, final Model output) {
        // When TextUtil reports the id as empty, the method returns CLIENT_NO_SESSION before any
        // request is built.
        String mAccountId = getUserCredential().account.get();
        if (TextUtil.isEmpty(mAccountId)) {
            Log.w(LogUtil.getTag(), "No account in user credential.");
            return LocalError.CLIENT_NO_SESSION;
        }

        Log.d(LogUtil.getTag(), "Loading config for account: " + mAccountId);

        // use the REST API to retrieve the account configs
        QueryAccountConfigsForCloakRequest configRequest = new QueryAccountConfigsForCloakRequest(getContext());
        configRequest.account.set(mAccountId);
        QueryAccountConfigsForCloakResponse configResponse = new QueryAccountConfigsForCloakResponse();
        ApiClient cloakSyncClient = ApiManager.getInstance(getContext()).getClient();
        // The result of the call is read back from configResponse, through isOk and errorMessage.
        cloakSyncClient.getResponse(configRequest, configResponse);
        // A failed reply becomes CLIENT_QUERY_ACCOUNT_CONFIG_ERROR, the server's message is only
        // logged, and no setting is changed.
        if (!configResponse.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to retrieving account config list from server: " + configResponse.errorMessage);
            return LocalError.CLIENT_QUERY_ACCOUNT_CONFIG_ERROR;
        }
        List<AccountConfigInfo> configList = configResponse.list.get();


        Log.d(LogUtil.getTag(), "In LoadAccountConfigProcessor list size " + configList.size());
        // Names are matched exactly and with case. Values are parsed directly, so a non-numeric
        // value for an integer setting makes Integer.parseInt throw NumberFormatException, and an
        // unknown enum name makes valueOf throw IllegalArgumentException. Either exception ends
        // doWork, and the settings from earlier entries stay written.
        for (AccountConfigInfo entry : configList) {
            String configName = entry.getName();
            String configValue = entry.getValue();
            Log.d(LogUtil.getTag(), "In LoadAccountConfigProcessor configName " + configName + " configValue " + configValue);
            if ("screen_lock_timeout".equals(configName)) {
                // Example: "300" stores 300, but " 300" with a space throws, because parseInt does
                // not trim.
                SettingsManager.setScreenLockTimeout(getContext(), Integer.parseInt(configValue));
            } else if ("cloak_cert_type".equals(configName)) {
                Log.d(LogUtil.getTag(), "In LoadAccountConfigProcessor bf set cloak cert type. configName " + configName + " configValue " + configValue);
                // valueOf needs the exact constant name in CloakCertType, including its case.
                SettingsManager.setCloakCertType(getContext(), CloakCertType.valueOf(configValue));
            } else if ("cloak_file_key_type".equals(configName)) {
                // The same exact-name rule holds for CloakFileKeyType.
                SettingsManager.setCloakFileKeyType(getContext(), CloakFileKeyType.valueOf(configValue));
            } else if ("cloak_cert_expiry".equals(configName)) {
                Log.d(LogUtil.getTag(), "In LoadAccountConfigProcessor bf set cloak cert expiry. configName " + configName + " configValue " + configValue);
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
                        // Only "0" or "1" reach this line, so parseInt yields 0 or 1 and the
                        // integer form of the setter is used.
                        SettingsManager.setUseArchivedCloakCert(getContext(), Integer.parseInt(configValue));
                    }
                } else {
                    // The text here is exactly "true" or "false", which parseBoolean maps to the
                    // matching boolean.
                    SettingsManager.setUseArchivedCloakCert(getContext(), Boolean.parseBoolean(configValue));
                }
            } else if ("share_via_chat".equals(configName)) {
                // parseBoolean returns true only for "true" in any case, so "1" or "yes" store
                // false.
                SettingsManager.setShareViaChat(getContext(), Boolean.parseBoolean(configValue));
            }
        }

        // OK is returned even when the list held no recognized names.
        return ServiceError.OK;
    }
}
