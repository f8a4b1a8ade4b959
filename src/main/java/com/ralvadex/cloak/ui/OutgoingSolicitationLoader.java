/*
 * Cursor loader over the license solicitation content URI. It returns all columns for the given
 * where clause and arguments, newest sent_at first.
 */
package com.ralvadex.cloak.ui;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import com.ralvadex.db.tables.LicenseSolicitation;

public class OutgoingSolicitationLoader extends CursorLoader {

    public OutgoingSolicitationLoader(Context context, String where, String[] whereArgs) {
        super(
                context,
                LicenseSolicitation.URI,
                null,
                where,
                whereArgs,
                "sent_at desc "); // recently requested first
    }
}
