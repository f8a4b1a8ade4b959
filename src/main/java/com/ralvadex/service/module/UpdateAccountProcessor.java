/*
 * Pushes account edits to the server and then mirrors them into the locally stored account record.
 * Each non-null input field is copied onto an update request, and the request is sent through the
 * shared API client. When the server accepts it, every field present on the request is copied onto
 * the local account row, which is then saved. A local save failure returns CLIENT_DB_UPDATE_ERROR.
 * Any other service error that is not OK returns CLIENT_UDPATE_ACCOUNT_FAILED.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.Accounts;
import com.ralvadex.db.tables.Account;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.UpdateAccountInput;
import com.ralvadex.service.model.UpdateAccountOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.UpdateAccountRequest;
import com.ralvadex.ws.client.model.account.UpdateAccountResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.Set;

public class UpdateAccountProcessor extends ServiceProcessor {
    public UpdateAccountProcessor(BaseService context) {
        super(context, UpdateAccountInput.class, UpdateAccountOutput.class);
    }

    @Override
    public ServiceError doWork(Intent i, Model input, Model output) throws Exception {
        UpdateAccountInput aInput = (UpdateAccountInput) input;
        UpdateAccountOutput aOutput = (UpdateAccountOutput) output;
        UpdateAccountRequest request = new UpdateAccountRequest(getContext());
        UpdateAccountResponse response = new UpdateAccountResponse();

        // A null input field means "leave unchanged": only fields the caller supplied are set on
        // the request, so exists() below is true exactly for the fields that were sent.
        if (aInput.status != null) {
            request.status.set(aInput.status);
        }
        if (aInput.domains != null) {
            request.domains.set(aInput.domains);
        }
        if (aInput.contactEmail != null) {
            request.contactEmail.set(aInput.contactEmail);
        }
        if (aInput.accountAvatar != null) {
            request.accountAvatar.set(aInput.accountAvatar);
        }
        if (aInput.contactName != null) {
            request.contactName.set(aInput.contactName);
        }
        if (aInput.contactPhone != null) {
            request.contactPhone.set(aInput.contactPhone);
        }
        if (aInput.contactAddress != null) {
            request.contactAddress.set(aInput.contactAddress);
        }
        if (aInput.contactPostalCode != null) {
            request.contactPostalCode.set(aInput.contactPostalCode);
        }
        if (aInput.displayName != null) {
            request.displayName.set(aInput.displayName);
        }
        if (aInput.accountAddress != null) {
            request.accountAddress.set(aInput.accountAddress);
        }
        if (aInput.accountPlace != null) {
            request.accountPlace.set(aInput.accountPlace);
        }
        if (aInput.accountLocation != null) {
            request.accountLocation.set(aInput.accountLocation);
        }

        // The client fills the given response object in place; isOk() and getServiceError() are
        // read from it afterwards.
        ApiManager.getInstance(getContext()).getClient().getResponse(request, response);
        if (response.isOk()) {
            Log.i(LogUtil.getTag(), "Successfully updated account: " + request.account.get());
            UserCredential.load(getContext()).user.get();
            // The local row is looked up by the account the request carries, not by anything in
            // the input.
            Account account = Accounts.find(getContext(), request.account.get());
            // Mirroring is driven by request.exists() rather than by the input, so the local row
            // changes in exactly the fields sent to the server. For example, sending only
            // displayName and contactPhone updates just those two columns.
            if (request.status.exists()) {
                account.status.set(request.status.get());
            }
            if (request.domains.exists()) {
                // The value is cast to a raw Set so it can be assigned to the account's domains
                // field.
                account.domains.set((Set) request.domains.get());
            }
            if (request.contactEmail.exists()) {
                account.contactEmail.set(request.contactEmail.get());
            }
            if (request.accountAvatar.exists()) {
                account.accountAvatar.set(request.accountAvatar.get());
            }
            if (request.contactName.exists()) {
                account.contactName.set(request.contactName.get());
            }
            if (request.contactPhone.exists()) {
                account.contactPhone.set(request.contactPhone.get());
            }
            if (request.contactAddress.exists()) {
                account.contactAddress.set(request.contactAddress.get());
            }
            if (request.contactPostalCode.exists()) {
                account.contactPostalCode.set(request.contactPostalCode.get());
            }
            if (request.displayName.exists()) {
                account.displayName.set(request.displayName.get());
            }
            if (request.accountAddress.exists()) {
                account.accountAddress.set(request.accountAddress.get());
            }
            if (request.accountPlace.exists()) {
                account.accountPlace.set(request.accountPlace.get());
            }
            if (request.accountLocation.exists()) {
                account.accountLocation.set(request.accountLocation.get());
            }
            // A failed local save returns here, before the service error check below, so the
            // caller sees a database error even though the server already holds the change.
            if (!Accounts.save(getContext(), account)) {
                Log.w(LogUtil.getTag(), "Unable to save updated account");
                return LocalError.CLIENT_DB_UPDATE_ERROR;
            }
        } else {
            Log.w(LogUtil.getTag(), "Unable to update account");
        }
        // This check is reached both after a successful save and after a response that was not ok.
        // Any error other than OK is reported as an account update failure.
        if (response.getServiceError() != ServiceError.OK) {
            Log.e(LogUtil.getTag(), "Failed to update account " + response.getServiceError());
            return LocalError.CLIENT_UDPATE_ACCOUNT_FAILED;
        }
        return ServiceError.OK;
    }
}
