/*
 * Serves the Certificate table of kryptos.db through the ContentResolver API. Each operation maps
 * the URI to a table name through sUriMatcher, throws IllegalArgumentException for any other URI,
 * runs the SQL on the writable database from the helper built in onCreate, and then calls
 * notifyChange so cursors registered in query can refresh. The helper field is set only in
 * onCreate, which the platform calls before the other methods.
 */
package com.ralvadex.db.legacy;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.ralvadex.util.TextUtil;

/**
 * Database Provider for the LEGACY clault SDK.
 */
public class ClaultProvider extends ContentProvider {

    private static final String TAG = "ClaultProvider";

    private static final int CERTIFICATE = 1;

    public static final String AUTHORITY = "com.clault.sdk.ClaultProvider";
    public static final String PREFIX = ContentResolver.SCHEME_CONTENT + "://";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH) {
        @Override
        public int match(Uri uri) {
            return super.match(uri
                    .buildUpon()
                    .authority(AUTHORITY)
                    .build());
        }
    };

    static {
        sUriMatcher.addURI(AUTHORITY, Certificate.TABLE_NAME, CERTIFICATE);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        try {
            helper = new ClaultDbHelper(getContext());

            return true;
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Sqlite database creation error : " + e);
            return false;
        }
    }

    // Notify
    private void notify(Uri uri) {
        Context c = getContext();
        if (c != null) {
            c.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] insertData) {
        // Returns 0 without opening the database when TextUtil.isEmpty reports the array empty.
        if (TextUtil.isEmpty(insertData)) {
            return 0;
        }

        String tableName;
        switch (sUriMatcher.match(uri)) {
            case CERTIFICATE:
                tableName = Certificate.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        int insertCount = 0;
        for (ContentValues values : insertData) {
            // The caller's ContentValues objects are changed in place: _ID is removed so SQLite
            // picks a fresh key and a copied row cannot clash with an existing one.
            if (values.containsKey(BaseColumns._ID)) {
                values.remove(BaseColumns._ID);
            }

            Uri newUri = null;
            // db.insert returns -1 for a failed row instead of throwing, so one bad row does not
            // stop the loop.
            long rowId = db.insert(tableName, null, values);
            if (rowId != -1) {
                newUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
            }

            if (newUri != null) {
                insertCount++;
            }
        }
        // Commits when at least one row went in, keeping the rows that succeeded; for three values
        // with one failing, two rows are committed and 2 is returned. With none inserted the
        // transaction ends without success and is rolled back.
        if (insertCount > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        if (insertCount > 0) {
            notify(uri);
        }

        Log.d(TAG, String.format("Table : %s , Inserted : %d", tableName, insertCount));
        return insertCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName;
        switch (sUriMatcher.match(uri)) {
            case CERTIFICATE:
                tableName = Certificate.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        int delRows = db.delete(tableName, selection, selectionArgs);

        // Observers are notified even when delRows is 0.
        notify(uri);
        return delRows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        switch (sUriMatcher.match(uri)) {
            case CERTIFICATE:
                tableName = Certificate.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        if (values.containsKey(BaseColumns._ID)) {
            values.remove(BaseColumns._ID);
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        Uri newUri = null;
        long rowId = db.insert(tableName, null, values);
        if (rowId != -1) {
            newUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
        }

        // The table URI is notified even if the insert failed, while the row URI, such as
        // .../Certificate/7 for rowId 7, is notified only on success; null is returned on failure.
        notify(uri);
        if (newUri != null) {
            notify(newUri);
        }

        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName;
        switch (sUriMatcher.match(uri)) {
            case CERTIFICATE:
                tableName = Certificate.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);

        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        Context context = getContext();
        if (c != null && context != null) {
            // Registering the request URI lets this cursor's observers see the notifyChange calls
            // that insert, update, delete and bulkInsert make on the same URI.
            c.setNotificationUri(context.getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;
        switch (sUriMatcher.match(uri)) {
            case CERTIFICATE:
                tableName = Certificate.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        // values are passed through as given, so unlike insert an _ID in them is not removed.
        int count = db.update(tableName, values, selection, selectionArgs);
        notify(uri);

        return count;
    }

}
