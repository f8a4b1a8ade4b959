/*
 * Maps one row of the Certificate SQLite table to an object and back. The schema string is run by
 * onCreate and again by onUpgrade. getUri gives the content URI that callers pass to the resolver.
 * toContentValues turns the object into insert values without the local _ID, and fromCursor
 * rebuilds an object from the row the cursor is on, passing _ID to the superclass.
 */
package com.ralvadex.db.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Certificate for the LEGACY clault SDK.
 */
public class Certificate extends Model {

    // Table name
    public static final String TABLE_NAME = "Certificate";

    // Columns
    public static final String COL_ID = "ID";
    public static final String COL_UNAME = "USERNAME";
    public static final String COL_ENDPID = "ENDPOINTID";
    public static final String COL_CERTIFICATE = "CERTIFICATE";
    /**
     * COL_MODIFIED is declared DATETIME, but toContentValues writes the long value as is, so the
     * column holds that number rather than a date string.
     */
    public static final String COL_MODIFIED = "MODIFIED";

    // Create table SQL
    public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "

            + COL_ID + " VARCHAR(50) not null, "

            + COL_UNAME + " VARCHAR(256) not null, "

            + COL_ENDPID + " VARCHAR(50) not null, "

            + COL_CERTIFICATE + " TEXT not null, "

            + COL_MODIFIED + " DATETIME not null"
            + ");";

    // Column values
    private String certId;
    private String username;
    private String endpointId;
    private String certificate;
    private long modified;

    public Certificate(long id, String certId, String username, String endpointId, String certificate, long modified) {
        super(id);
        this.certId = certId;
        this.username = username;
        this.endpointId = endpointId;
        this.certificate = certificate;
        this.modified = modified;
    }

    public static Uri getUri(Context context) {
        return Uri.parse(ClaultProvider.PREFIX + context.getPackageName() + "/" + TABLE_NAME);
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    @Override
    public ContentValues toContentValues() {
        // _ID is left out so SQLite assigns the autoincrement key; every other column is not null
        // in the schema, so a null field here makes the insert fail.
        ContentValues ret = new ContentValues();
        ret.put(COL_ID, certId);
        ret.put(COL_UNAME, username);
        ret.put(COL_ENDPID, endpointId);
        ret.put(COL_CERTIFICATE, certificate);
        ret.put(COL_MODIFIED, modified);
        return ret;
    }

    public static Certificate fromCursor(Cursor c) {
        Certificate ret = null;
        // Returns null for a null, closed or exhausted cursor; the caller must already have moved
        // it onto a row, as CertificateHelper does with moveToFirst or moveToNext.
        if (c != null && !c.isClosed() && !c.isAfterLast()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the query projection left
            // out any of these six columns, so queries feeding this method must select them all.
            long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
            String certId = c.getString(c.getColumnIndexOrThrow(COL_ID));
            String username = c.getString(c.getColumnIndexOrThrow(COL_UNAME));
            String endpointId = c.getString(c.getColumnIndexOrThrow(COL_ENDPID));
            long modified = c.getLong(c.getColumnIndexOrThrow(COL_MODIFIED));
            String certificate = c.getString(c.getColumnIndexOrThrow(COL_CERTIFICATE));
            ret = new Certificate(id, certId, username, endpointId, certificate, modified);
        }
        return ret;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }

    /**
     * The create statement uses if not exists, so an upgrade only adds the table when it is
     * missing and keeps existing rows; from and to are ignored here and no column changes are
     * applied.
     */
    public static void onUpgrade(SQLiteDatabase db, int from, int to) {
        onCreate(db);
    }

}
