package com.ralvadex.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter backed by a CursorAdapter. The CursorAdapter keeps the cursor and inflates
 * the rows; binding is handed to the holder set with setViewHolder, so subclasses set it before
 * calling mCursorAdapter.bindView.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerViewCursorViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected final Context mContext;

    /**
     * Null until setupCursorAdapter runs, which subclass constructors do.
     */
    protected CursorAdapter mCursorAdapter;

    private VH mViewHolder;

    public RecyclerViewCursorAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Builds the CursorAdapter: newView inflates layoutRes into the parent, attached to it only if
     * attachToRoot is set, and bindView binds the current row through the holder last given to
     * setViewHolder.
     */
    protected void setupCursorAdapter(Cursor cursor, int flags, final int layoutRes,
                                      final boolean attachToRoot) {
        this.mCursorAdapter = new CursorAdapter(mContext, cursor, flags) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(layoutRes, parent, attachToRoot);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                mViewHolder.bindCursor(cursor);
            }
        };
    }

    protected void setViewHolder(VH viewHolder) {
        this.mViewHolder = viewHolder;
    }

    /**
     * The old cursor is not closed, because the loader that delivered it owns it.
     */
    public void swapCursor(Cursor cursor) {
        this.mCursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCursorAdapter == null ? 0 : mCursorAdapter.getCount();
    }
}
