/*
 * Fetches the server's user info for a given email and stores it in the application. It signs the
 * user out when the email does not match the signed-in account or the lookup fails. doInBackground
 * returns 0 on success, 2 on a mismatch and -1 on a failed request, and onPostExecute branches on
 * those codes.
 */
package com.ralvadex.cloak.contact;

import android.os.AsyncTask;
import android.util.Log;

import com.ralvadex.cloak.MainActivity;
import com.ralvadex.cloak.MainApplication;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.LoginHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.user.GetUserInfoRequest;
import com.ralvadex.ws.client.model.user.GetUserInfoResponse;
import com.ralvadex.ws.client.model.user.UserInfo;

public class GetUserInfoTask extends AsyncTask<String, Void, Long> {
	MainActivity act;
	String email;
	String userAccount;
	UserInfo usrInfo;

	public GetUserInfoTask(MainActivity act, String email) {
		this.act = act;
		this.email = email;
	}

	@Override
	protected Long doInBackground(String... params) {
		String loginEmail;

		UserCredential cred = ApiManager.getInstance(act).getCredential();
		// With no stored credential the match check is skipped and the request is still sent.
		if (cred != null) {
			// check whether the email of sign-in user is the same as the given email
			userAccount = cred.account.get();
			loginEmail = cred.user.get();
			Log.d(LogUtil.getTag(), "User account: " + userAccount
					+ " loginEmail: " + loginEmail + " email: " + email);

			// The comparison is exact, so a difference in letter case alone counts as a mismatch
			// and returns 2.
			if (!loginEmail.equals(email))
				return 2L;
		}

		GetUserInfoRequest req = new GetUserInfoRequest(act);
		req.email.set(email);

		GetUserInfoResponse resp = new GetUserInfoResponse();
		ApiManager.getInstance(act).getClient().getResponse(req, resp);

		if (resp.isOk()) {
			Log.i(LogUtil.getTag(), "Successfully get userInfo");

			usrInfo = resp.user.get();
			return 0L;
		}
		return -1L;
	}

	@Override
	protected void onPostExecute(Long result) {
		Log.d(LogUtil.getTag(), "GetUserInfo Result: " + result);

		if (result == 0) {
			MainApplication app = (MainApplication) act.getApplication();
			app.setUserInfo(usrInfo);
			return;
		}
		else if (result == 2) {
			Dialogs.showToast(act, R.string.invalid_user_email);
			new LoginHelper(act).signout();
			return;
		}
		else if (result == -1) {
			Log.d(LogUtil.getTag(), "recipient is not a registered user, sign out and go to sign in page");
			new LoginHelper(act).signout();
		}
	}
}
