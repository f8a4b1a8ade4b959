package com.ralvadex.ui.widget;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView holder that fills its views from the current row of a cursor.
 */
public abstract class RecyclerViewCursorViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewCursorViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the row the cursor is on. The cursor must already be moved to that row.
     */
    public abstract void bindCursor(Cursor cursor);
}
