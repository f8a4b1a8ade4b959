/*
 * Opens the provider's database under the provider's name and version, and passes the create,
 * upgrade and downgrade callbacks to each table the provider has registered, in registration
 * order.
 */
package com.ralvadex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvadex.db.tables.DbModel;

public class DBHelper extends SQLiteOpenHelper {

    private BaseProvider provider;

    public DBHelper(BaseProvider provider) {
        // Context, name and version come from the provider, so the provider must already have its
        // context; debug and release builds ask for different versions.
        super(provider.getContext(), provider.getDatabaseName(), null, provider.getDatabaseVersion());
        this.provider = provider;
    }

    public Context getContext() {
        return this.provider.getContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbModel table : provider.getTables()) {
            table.onCreate(getContext(), db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbModel table : provider.getTables()) {
            table.onUpgrade(getContext(), db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbModel table : provider.getTables()) {
            table.onDowngrade(getContext(), db, oldVersion, newVersion);
        }
    }
}
