/*
 * Recovers the document key for one file from a single license passed in as JSON, but only when
 * the signed-in user is that license's recipient. The license is parsed and its recipient compared
 * with the current user. It is then handed, with the file ID, to ClkManager, which is set up with
 * a certificate provider and a license provider for that user. The resulting key string goes into
 * the output; failures map to distinct error codes.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.crypto.License;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.helper.LicenseSvcHelper;
import com.ralvadex.service.model.GetDocKeyFromLicenseInput;
import com.ralvadex.service.model.GetDocKeyFromLicenseOutput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;

import java.util.ArrayList;
import java.util.List;

public class GetDocKeyFromLicenseProcessor extends ServiceProcessor {
    public GetDocKeyFromLicenseProcessor(BaseService context) {
        super(context, GetDocKeyFromLicenseInput.class, GetDocKeyFromLicenseOutput.class);
    }

    @Override
    public ServiceError doWork(final Intent intent, Model model, Model result)
            throws Exception {
        Log.d(LogUtil.getTag(), "In doWork of GetDocCertFromLicenseProcessor");
        final GetDocKeyFromLicenseInput input = (GetDocKeyFromLicenseInput)model;
        GetDocKeyFromLicenseOutput output = (GetDocKeyFromLicenseOutput)result;
        String licsStr = input.license.get();
        String fileId = input.fileId.get();

        Log.d(LogUtil.getTag(), "bf convert licsStr to license");
        License lic = JsonUtil.fromJson(License.class, licsStr);
        Log.d(LogUtil.getTag(), "lic " + lic.getRecipientUsername());

        String currentUserId = ApiManager.getInstance(getContext())
                .getCredential()
                .user.get();

        // String.equals is case-sensitive, and a null recipient fails the check, returning
        // INVALID_LICENSE before any key work starts.
        if (!currentUserId.equals(lic.getRecipientUsername())) {
            Log.w(LogUtil.getTag(), "License is not for user");
            return ServiceError.INVALID_LICENSE;
        }

        // getDocKey takes a list, so the single license is wrapped in one.
        List<License> dlks = new ArrayList<License>();
        dlks.add(lic);

        ClkManager cm = new ClkManager(getContext());
        try {
            String dockeyStr = cm.withCertProvider(ClkCertHelper.certProvider(getContext()))
                    .withLicenseProvider(LicenseSvcHelper.recipientLicenseProvider(getContext(), currentUserId))
                    .getDocKey(dlks, fileId);
            Log.d(LogUtil.getTag(), "docKeyStr obtained");
            output.docKey.set(dockeyStr);
        } catch (ClkManager.LicenseNotFoundException lnfe) {
            Log.w(LogUtil.getTag(), "License not found", lnfe);
            return LocalError.CLIENT_LICENSE_NOT_FOUND;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Uncloak exception during getDocKey from license");
            return LocalError.CLIENT_UNCLOAK_ERROR;
        }
        return ServiceError.OK;
    }
}
