/*
 * Asks the service to create an account from a name and type, and on success stores a local
 * Account row. The row pairs the server-returned account name with the entered name as its display
 * name, plus the type, creation time and creating user.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.Accounts;
import com.ralvadex.db.tables.Account;
import com.ralvadex.enumeration.AccountType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.CreateAccountInput;
import com.ralvadex.service.model.CreateAccountOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.account.CreateAccountRequest;
import com.ralvadex.ws.client.model.account.CreateAccountResponse;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.Date;

public class CreateAccountProcessor extends ServiceProcessor {

	/**
	 * Constructor.
	 * 
	 * @param context Context.
	 */
	public CreateAccountProcessor(final BaseService context) {
		super(context, CreateAccountInput.class, CreateAccountOutput.class);
	}

	@Override
	public ServiceError doWork(final Intent intent, final Model input, final Model output) throws Exception {
		final CreateAccountInput in = (CreateAccountInput) input;
		final CreateAccountOutput out = (CreateAccountOutput) output;

		// do input validation
		final String accountName = in.accountName.get();
		final AccountType type = in.type.get();
		
		// Both a non-empty name and a type are required; otherwise nothing is sent and
		// CLIENT_INVALID_INPUT is returned.
		if (!TextUtil.isEmpty(accountName) && type != null) {
			final CreateAccountRequest req = new CreateAccountRequest(this.getContext());
			req.accountName.set(accountName);
			req.type.set(type);

			final CreateAccountResponse resp = new CreateAccountResponse();
			ApiManager.getInstance(this.getContext()).getClient().getResponse(req, resp);

			if (resp.isOk()) {
				Log.i(LogUtil.getTag(), "Successfully created account: " + resp.accountName.get());
				final String user = UserCredential.load(this.getContext()).user.get();
				final Account account = new Account();
				// The service's returned name becomes accountName, while the user's typed name is
				// kept only as displayName.
				account.accountName.set(resp.accountName.get());
				account.displayName.set(accountName);
				account.type.set(in.type);
				account.createdAt.set(new Date());
				account.createdBy.set(user);

				// If the local save fails, CLIENT_DB_SAVE_ERROR is returned even though the
				// server-side account already exists.
				if (!Accounts.save(this.getContext(), account)) {
					Log.w(LogUtil.getTag(), "Unable to save created account");
					return LocalError.CLIENT_DB_SAVE_ERROR;
				}
			} else {
				Log.w(LogUtil.getTag(), "Unable to create account");
			}

            // Any non-OK service error, including the failed branch above that only logs, becomes
            // CLIENT_CREATE_ACCOUNT_ERROR.
            if (resp.getServiceError() != ServiceError.OK) {
                return LocalError.CLIENT_CREATE_ACCOUNT_ERROR;
            }
		} else {
			Log.w(LogUtil.getTag(), "Input accountName or Type is missing");
			return LocalError.CLIENT_INVALID_INPUT;
		}

		return ServiceError.OK;
	}

}
