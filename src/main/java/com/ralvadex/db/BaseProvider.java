/*
 * Exposes one SQLite database through a ContentProvider and maps each content URI path to a
 * DbModel table. The routing state is static and shared by every instance: sUriMatcher turns a URI
 * into an integer code, and tableCodes turns that code into the table object. init must run before
 * registerTable or any CRUD call, because it creates sUriMatcher and registers the tables. Each
 * CRUD method finds the table from the URI, runs the matching SQLiteDatabase call through the
 * helper made in onCreate, and announces changes through the ContentResolver.
 */
package com.ralvadex.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.ralvadex.db.tables.Account;
import com.ralvadex.db.tables.CacheItem;
import com.ralvadex.db.tables.CacheVersion;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.CloakCert;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.db.tables.DbModel;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.db.tables.LicenseEntity;
import com.ralvadex.db.tables.LicenseReply;
import com.ralvadex.db.tables.LicenseSolicitation;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.db.tables.User;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.LogUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseProvider extends ContentProvider {

    /**
     * Static Members
     */

    public final static int DEV_DATABASE_VERSION = 10;
    public final static int PROD_DATABASE_VERSION = 4;

    public final static String DATABASE_NAME = "ralvadex.db";
    public final static String PREFIX = "content://";

    private final static String defaultAuthority = "com.ralvadex.common.db";
    private static String injectedAuthority;

    private static UriMatcher sUriMatcher;
    protected static SparseArray<DbModel> tableCodes = new SparseArray<>();
    protected static Set<Class<? extends DbModel>> tableTypes = new HashSet<>();
    /**
     * Codes start at 1 and only grow, so no table gets 0 or UriMatcher.NO_MATCH (-1).
     */
    private static final AtomicInteger counter = new AtomicInteger(1);

    /**
     * If the initialization is set yet or not.
     */
    private static boolean initialized = false;

    /**
     * Initializes the authority to the given one.
     */
    public static void init(final String authority) {
        BaseProvider.injectedAuthority = authority;
        BaseProvider.initialized = true;

        // The matcher swaps in the authority given to init before matching, so a URI with any
        // authority still matches on its table path.
        BaseProvider.sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH) {
            @Override
            public int match(Uri uri) {
                return super.match(uri.buildUpon().authority(authority).build());
            }
        };


        // Registration order sets each table's code, and getTables, and so DBHelper, visits the
        // tables in that order.
        registerTable(CacheVersion.class);
        registerTable(CacheItem.class);
        registerTable(Group.class);
        registerTable(GroupMember.class);
        registerTable(ResourceKey.class);
        registerTable(ChatMessage.class);
        registerTable(FileAccessKey.class);
        registerTable(FileMetadata.class);
        registerTable(Account.class);
        registerTable(User.class);
        registerTable(LicenseEntity.class);
        registerTable(LicenseSolicitation.class);
        registerTable(LicenseReply.class);
        registerTable(CloakCert.class);
        registerTable(CloakFile.class);
    }

    public static String getAuthority() {
        // Until init has run with a non-null authority, the default authority is used.
        if (BaseProvider.initialized && BaseProvider.injectedAuthority != null) {
            return BaseProvider.injectedAuthority;
        }
        return defaultAuthority;
    }

    public static Uri getUri(String tableName) {
        return Uri.parse(PREFIX + getAuthority() + "/" + tableName);
    }

    public static void registerTable(Class<? extends DbModel> clazz) {
        // Skip tables that are already registered.
        if (!tableTypes.add(clazz)) {
            return;
        }

        DbModel table;
        try {
            // Needs a no-argument constructor; the instance becomes the shared descriptor for its
            // table.
            table = clazz.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(LogUtil.getTag(), "Failed to instantiate Table.", e);
            return;
        }

        int code = counter.getAndIncrement();
        sUriMatcher.addURI(getAuthority(), table.getTableName(), code);
        tableCodes.put(code, table);
    }

    /*
    * Instance Members
     */
    private SQLiteOpenHelper helper;

    /*
    * Methods
     */

    public List<DbModel> getTables() {
        List<DbModel> tables = new LinkedList<>();
        // Walks codes from 0 up to the next unassigned one, returning the tables in registration
        // order and leaving out codes with no table.
        for (int i = 0; i < counter.get(); i++) {
            DbModel table = tableCodes.get(i);
            if (table != null) {
                tables.add(table);
            }
        }
        return tables;
    }

    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    public int getDatabaseVersion() {
        // Each value comes from a protected getter, so a subclass can replace the dev or prod
        // version.
        return AppUtil.isDebug(getContext()) ? getDevDatabaseVersion() : getProdDatabaseVersion();
    }

    protected int getDevDatabaseVersion() {
        return DEV_DATABASE_VERSION;
    }

    protected int getProdDatabaseVersion() {
        return PROD_DATABASE_VERSION;
    }

    @Override
    public boolean onCreate() {
        try {
            helper = new DBHelper(this);
            return true;

        } catch (SQLiteException e) {
            Log.e(LogUtil.getTag(), "Sqlite database creation error : " + e);
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    protected void notify(Uri uri) {
        Context ctx = getContext();
        if (ctx != null) {
            ctx.getContentResolver().notifyChange(uri, null);
        }
    }

    protected DbModel getTable(Uri uri) {
        int code = sUriMatcher.match(uri);
        // An unknown URI matches as -1, which has no entry in tableCodes, so the lookup throws
        // IllegalArgumentException.
        DbModel table = tableCodes.get(code);

        if (table == null) {
            throw new IllegalArgumentException("Cannot match to a table : " + uri.toString());
        }

        return table;
    }

    public String getSortOrder(DbModel table, String sortOrder) {
        if (sortOrder != null) {
            return sortOrder;
        }

        return table.getDefaultSortOrder();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DbModel table = getTable(uri);
        int count = 0;
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        // All rows share one transaction; a row whose insert returns -1 is skipped and the others
        // are kept.
        for (ContentValues v : values) {

            // The id column is removed so SQLite assigns a fresh row id, and that id is then
            // written back into the caller's ContentValues.
            if (v.containsKey(table.id.name())) {
                v.remove(table.id.name());
            }

            long id = db.insert(table.getTableName(), null, v);

            if (id != -1) {
                count++;
                v.put(table.id.name(), id);
            }
        }

        // Success is marked only when at least one row went in; otherwise endTransaction rolls
        // back and no change is announced.
        if (count > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        if (count > 0) {
            notify(uri);
        }
        Log.d(LogUtil.getTag(), String.format("Table : %s , Inserted : %d", table, count));

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DbModel table = getTable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();

        int ret = db.delete(table.getTableName(), selection, selectionArgs);
        // Notifies even when no row matched, as update does.
        notify(uri);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DbModel table = getTable(uri);
        Uri rowUri = null;

        if (values.containsKey(table.id.name())) {
            values.remove(table.id.name());
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert(table.getTableName(), null, values);

        if (id != -1) {
            // The row URI is the table URI with the new id appended, for example ending in /42; it
            // stays null if the insert fails, and the table URI is notified either way.
            rowUri = Uri.withAppendedPath(uri, String.valueOf(id));
        }
        notify(uri);
        if (rowUri != null) {
            notify(rowUri);
        }

        return rowUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DbModel table = getTable(uri);

        sortOrder = getSortOrder(table, sortOrder);

        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(table.getTableName());

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            Context ctx = getContext();
            if (ctx != null) {
                // Tying the cursor to the request URI lets observers re-query when notify
                // announces a change.
                c.setNotificationUri(ctx.getContentResolver(), uri);
            }
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DbModel table = getTable(uri);

        SQLiteDatabase db = helper.getWritableDatabase();
        int ret = db.update(table.getTableName(), values, selection, selectionArgs);
        notify(uri);

        return ret;
    }

}
