/*
 * Row holder for the company-user list. Tapping a row returns the row's email text to the caller
 * under "ex_company_user_id" with RESULT_OK and closes CompanyUserActivity. Avatars are drawn from
 * the cache or by email.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.ralvadex.cloak.MainApplication;
import com.ralvadex.db.tables.User;
import com.ralvadex.ui.contact.BaseCompanyUserViewHolder;
import com.ralvadex.util.LogUtil;

public class CompanyUserViewHolder extends BaseCompanyUserViewHolder {
	private Context mContext;

	public CompanyUserViewHolder(final Context ctx, final Activity act, View item) {
		super(ctx, act, item);

		this.mContext = ctx;

		setViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LogUtil.getTag(), "Company User Item " + getAdapterPosition() + " tapped.");

				// The display name is read only for the log. Just the email goes into the result.
				String userRecipientEmail = email.getText().toString();
				String userRecipientName = displayName.getText().toString();

				Log.d(LogUtil.getTag(), "Company recipient email: " + userRecipientEmail + " recipient name: " + userRecipientName + " tapped.");

				Intent intent = new Intent();
				intent.putExtra("ex_company_user_id", userRecipientEmail);
				// The context must be the CompanyUserActivity itself, because the handler casts it
				// to set the result and finish.
				Log.d(LogUtil.getTag(), "Context in Company User View Holder is " + mContext.getClass());
				((CompanyUserActivity) mContext).setResult(Activity.RESULT_OK, intent);
				((CompanyUserActivity) mContext).finish();
			}
		}, item);
	}

	@Override
	public void setCachedAvatar(User usr, String memoryCacheKey) {
		MainApplication application = (MainApplication)((Activity)mContext)
				.getApplication();
		// When the cache lookup reports false for the cache id, the avatar is loaded from the
		// user's email and memoryCacheKey instead.
		if (!application.getImgUtil().setCachedAvatarIntoImageView(mContext, usr.avatarCacheId.get(), avatar)) {
			application.getImgUtil().setAvatarStrIntoImageView(
					mContext, usr.email.get(), memoryCacheKey, avatar);
		}
	}
}
