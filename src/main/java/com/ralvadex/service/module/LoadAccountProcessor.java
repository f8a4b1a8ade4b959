/*
 * Fetches the current account's details from the server, caches them in the local account table
 * and returns the stored Account through GetAccountOutput. doWork reads the user and account from
 * the saved UserCredential and delegates the fetch and the save to the static getAccount, which
 * takes its own Context and so can be called without a processor.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.Accounts;
import com.ralvadex.db.tables.Account;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.GetAccountInput;
import com.ralvadex.service.model.GetAccountOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.AccountInfo;
import com.ralvadex.ws.client.model.account.GetAccountInfoRequest;
import com.ralvadex.ws.client.model.account.GetAccountInfoResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

public class LoadAccountProcessor extends ServiceProcessor {

	public LoadAccountProcessor(BaseService service) {
		super(service, GetAccountInput.class, GetAccountOutput.class);
	}

	@Override
	public ServiceError doWork(Intent intent, Model input, final Model output) {
		GetAccountInput loadAccountArg = (GetAccountInput) input;
		GetAccountOutput loadAccountOutput = (GetAccountOutput) output;

		UserCredential userCredential = UserCredential.load(getContext());
		String mUserName = userCredential.user.get();
		String mAccountId = userCredential.account.get();

		Log.d(LogUtil.getTag(), "Retrieving account details for user " + mUserName);
		// Only a null id leads to ACCOUNT_NOT_FOUND. An empty string passes this check, getAccount
		// then returns null for it, and the result is CLIENT_EXCEPTION instead.
		if (mAccountId != null) {
			Account account = getAccount(getContext(), mAccountId, loadAccountArg.forced.get());
			// Null here means the id was empty, the fetch failed or the local save did not succeed.
			if (account == null) {
				Log.w(LogUtil.getTag(), "Unable to get account");
				return LocalError.CLIENT_EXCEPTION;
			}

			loadAccountOutput.account.set(account);
			return ServiceError.OK;
		}

		return ServiceError.ACCOUNT_NOT_FOUND;
	}

	/**
	 * Returns null for an empty accountId, when the fetch fails or when the local save reports false. Otherwise it
	 * returns the account that was saved.
	 */
	public static Account getAccount(Context ctx, String accountId, Boolean forced) {
		if (TextUtil.isEmpty(accountId)) {
			Log.w(LogUtil.getTag(), "Account Name cannot be empty");
			return null;
		}

		GetAccountInfoRequest accountRequest = new GetAccountInfoRequest(ctx);
		accountRequest.account.set(accountId);
		GetAccountInfoResponse accountResponse = new GetAccountInfoResponse();
		ApiClient cloakSyncClient = ApiManager.getInstance(ctx).getClient();
		// The request goes through the shared ApiClient from ApiManager, and the outcome is read
		// from accountResponse afterwards. On failure only the server's error message is logged.
		cloakSyncClient.getResponse(accountRequest, accountResponse);
		if (!accountResponse.isOk()) {
			Log.w(LogUtil.getTag(), "Failed to get account: " + accountResponse.errorMessage);
			return null;
		}

		AccountInfo accountInfo = accountResponse.account.get();
		// The server's AccountInfo is wrapped in a new Account through withInfo, and this same
		// instance is both saved and returned.
		Account account = new Account().withInfo(accountInfo);

		if (!(Boolean.valueOf(Accounts.save(ctx, account)))) {
			Log.w(LogUtil.getTag(), "Unable to save account");
			return null;
		}

		return account;
	}
}
