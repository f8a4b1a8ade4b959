/*
 * Abstract RecyclerView adapter for company group rows. It binds each row through an inner cursor
 * adapter, and subclasses create the view holders.
 */
package com.ralvadex.ui.contact;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvadex.common.R;
import com.ralvadex.ui.widget.RecyclerViewCursorAdapter;

public abstract class BaseCompanyGroupAdapter extends
		RecyclerViewCursorAdapter<BaseCompanyGroupViewHolder> {

	protected Boolean first = true;

	// constructor
	public BaseCompanyGroupAdapter(Context context) {
		super(context);
		// The adapter starts with no cursor; rows appear once the activity swaps one in.
		setupCursorAdapter(null, 0, R.layout.company_group_list_item, false);
	}

	/**
	 * Recycled view holder
	 */
	@Override
	public void onBindViewHolder(BaseCompanyGroupViewHolder holder, int position) {
		// The order matters: the cursor is positioned on the row and the holder is registered
		// before bindView reads the cursor's current row.
		mCursorAdapter.getCursor().moveToPosition(position);
		setViewHolder(holder);
		mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
	}

	@Override
	public abstract BaseCompanyGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType);


}
