package com.ralvadex.db.legacy;

import android.content.ContentValues;

/**
 * Base of a row of the LEGACY clault SDK database. Not the web-service Model of
 * com.ralvadex.ws.client.model.common.
 */
public abstract class Model {

    /**
     * The BaseColumns._ID row key; 0 for a row not read from the table.
     */
    protected final long id;

    protected Model(long id) {
        this.id = id;
    }

    /**
     * Values of the row's columns for an insert through ClaultProvider.
     */
    public abstract ContentValues toContentValues();
}
