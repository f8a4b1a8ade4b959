/*
 * A RecyclerView adapter that backs its rows with a cursor. It starts with no cursor and the
 * company_user_list_item layout, and leaves holder creation to subclasses. On each bind it
 * positions the cursor, hands over the holder, and lets the wrapped cursor adapter bind that row.
 */
package com.ralvadex.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ralvadex.common.R;
import com.ralvadex.ui.widget.RecyclerViewCursorAdapter;

/**
 * An adapter for showing User Cursor and binding a BaseCompanyUserViewHolder
 */

public abstract class BaseCompanyUserAdapter extends RecyclerViewCursorAdapter<BaseCompanyUserViewHolder> {

    protected Activity act;

    protected Boolean first = true;

    public BaseCompanyUserAdapter (Context context, Activity act_in)
    {
        super (context);
        act = act_in;
        setupCursorAdapter(null, 0, R.layout.company_user_list_item, false);
    }

    @Override
    public abstract BaseCompanyUserViewHolder onCreateViewHolder(ViewGroup parent, int type);

    @Override
    public void onBindViewHolder(BaseCompanyUserViewHolder viewHolder, int position) {
        // The cursor must be moved first, because bindView reads whichever row is current.
        mCursorAdapter.getCursor().moveToPosition(position);
        setViewHolder(viewHolder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }

}
