/*
 * Opens the kryptos.db SQLite file at version 18 and hands table setup to Certificate. On upgrade
 * it makes sure the Certificate table exists, and when the jump crosses version 12, for example 10
 * to 18, it also drops the KeyPath table.
 */
package com.ralvadex.db.legacy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper for the LEGACY clault SDK.
 */
public class ClaultDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 18;
    public static final String DATABASE_NAME = "kryptos.db";

    public ClaultDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Certificate.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        Certificate.onUpgrade(db, from, to);

        if (from < 12 && to >= 12) {
            db.execSQL("DROP TABLE IF EXISTS KeyPath;");
        }
    }
}
