/*
 * Adapts company groups for a list, building each view holder around a new view that the inherited
 * cursor adapter makes for its current cursor.
 */
package com.ralvadex.cloak.contact;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvadex.ui.contact.BaseCompanyGroupAdapter;

public class CompanyGroupAdapter extends BaseCompanyGroupAdapter {

    public CompanyGroupAdapter(Context context) {
        super(context);
    }

    @Override
    public CompanyGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyGroupViewHolder(mContext, mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent));
    }

}
