/*
 * Row holder for the company-group list. Tapping a row parses the row's groupId text as a long,
 * returns it to the caller under "ex_company_group_db_id" with RESULT_OK, and closes the
 * CompanyGroupActivity that the context must be. Avatars come from the cache or from the group id.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.ralvadex.cloak.MainApplication;
import com.ralvadex.db.tables.Group;
import com.ralvadex.ui.contact.BaseCompanyGroupViewHolder;
import com.ralvadex.util.LogUtil;

public class CompanyGroupViewHolder extends BaseCompanyGroupViewHolder {
	private Context mContext;

	public CompanyGroupViewHolder(final Context ctx, View itemView) {
		super(ctx, itemView);

		this.mContext = ctx;

		setViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LogUtil.getTag(), "Company Group Item " + getAdapterPosition() + " tapped.");

				Intent intent = new Intent();
				// Long.valueOf throws if the groupId view's text is not a decimal number, so that
				// view must hold a numeric id.
				intent.putExtra("ex_company_group_db_id",
						Long.valueOf(groupId.getText().toString()));
				Log.d(LogUtil.getTag(), "Context in Company Group View Holder is " + mContext.getClass());
				((CompanyGroupActivity) mContext).setResult(Activity.RESULT_OK, intent);
				((CompanyGroupActivity) mContext).finish();
			}
		}, itemView);
	}

	@Override
	public void setCachedAvatar(Group grp, String memoryCacheKey) {
		MainApplication application = (MainApplication)((Activity)mContext)
				.getApplication();
		// When the cache lookup reports false, the avatar is loaded from the group id and
		// memoryCacheKey instead.
		if (!application.getImgUtil().setCachedAvatarIntoImageView(mContext, grp.avatarCacheId.get(), avatar)) {
			application.getImgUtil().setAvatarStrIntoImageView(
					mContext, grp.groupId.get(), memoryCacheKey, avatar);
		}
	}
}
