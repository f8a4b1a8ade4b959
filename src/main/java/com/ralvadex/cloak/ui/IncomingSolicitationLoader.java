/*
 * A cursor loader over LicenseSolicitation.URI with all columns and the caller's selection and
 * arguments, ordered newest sent_at first.
 */
package com.ralvadex.cloak.ui;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import com.ralvadex.db.tables.LicenseSolicitation;

public class IncomingSolicitationLoader extends CursorLoader {

    public IncomingSolicitationLoader(Context context, String selection, String[] cursorArgs) {
        super(context, LicenseSolicitation.URI, null, selection, cursorArgs, "sent_at desc ");
    }
}
