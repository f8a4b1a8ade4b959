/*
 * Adapter for the company-user list. It builds each row view through the base class's cursor
 * adapter and wraps it in a CompanyUserViewHolder, which handles taps and avatars.
 */
package com.ralvadex.cloak.contact;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ralvadex.ui.contact.BaseCompanyUserAdapter;

public class CompanyUserAdapter extends BaseCompanyUserAdapter {
	public CompanyUserAdapter(Context context, Activity activity) {
		super(context, activity);
	}

	@Override
	public CompanyUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CompanyUserViewHolder(mContext, act, mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
	}
}
