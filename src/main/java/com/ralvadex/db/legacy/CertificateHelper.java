package com.ralvadex.db.legacy;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers that reach the legacy table only through the ContentResolver and ClaultProvider.
 */
public class CertificateHelper {

    /**
     * Get certificate directly from DB without touching SharedPref
     */
    public static com.ralvadex.crypto.Certificate getCertificate(Context context, String certId) {
        // A null user means the lookup matches on certId alone.
        return getCertificate(context, null, certId);
    }

    /**
     * Get certificate directly from DB without touching SharedPref
     */
    public static com.ralvadex.crypto.Certificate getCertificate(Context context, String user, String certId) {
        // An empty or null certId returns null without querying.
        if (TextUtils.isEmpty(certId)) {
            Log.w(LogUtil.getTag(), "Cert ID cannot be empty.");
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Certificate.COL_ID).append(" = ?");
        String[] selectionArgs;
        // The user filter is added only for a non-empty user. selectionArgs must follow
        // placeholder order, with certId first.
        if (!TextUtils.isEmpty(user)) {
            sb.append(" AND ")
                    .append(Certificate.COL_UNAME)
                    .append(" = ?");
            selectionArgs = new String[]{certId, user};
        } else {
            selectionArgs = new String[]{certId};
        }

        String selection = sb.toString();
        Uri uri = Certificate.getUri(context);

        com.ralvadex.crypto.Certificate ret = null;
        // Query DB for Cert.
        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);

        // If several rows share the cert ID, only the first one returned is used.
        if (c != null && c.moveToFirst()) {
            Certificate cert = Certificate.fromCursor(c);
            Log.d(LogUtil.getTag(), "Certificate from DB : " + cert.getCertificate());
            // The CERTIFICATE column holds the JSON that saveCertificate wrote from the crypto
            // certificate.
            ret = JsonUtil.fromJson(com.ralvadex.crypto.Certificate.class, cert.getCertificate());
        }

        if (ret != null) {
            Log.d(LogUtil.getTag(), "Certificate from DB : " + JsonUtil.toJsonString(ret));
        } else {
            Log.d(LogUtil.getTag(), "Cert not found for user=" + user + ", certId=" + certId);
        }

        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * Checks if a certificate is stored
     */
    public static boolean existCertificate(Context context, String certId) {
        // Existence is keyed on cert ID only, whatever the username or endpoint.
        if (TextUtils.isEmpty(certId)) {
            return false;
        }
        Uri uri = Certificate.getUri(context);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, Certificate.COL_ID + " = ?", new String[]{certId}, null);
            if (c != null && c.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Save certificate to database
     *
     * @param context        Context
     * @param username       username to be associated with the cert in DB
     * @param senderEndpoint senderEndpoint to be associated with the cert in DB
     * @param cert           the certificate
     * @return true if saved or already stored; false if input is empty or writing DB failed
     */
    public static boolean saveCertificate(Context context, String username, String senderEndpoint, com.ralvadex.crypto.Certificate cert) {
        // cert must not be null, because its ID is read before any other check.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(senderEndpoint) || TextUtils.isEmpty(cert.getId())) {
            Log.w(LogUtil.getTag(), "Context/username/epid/cert/certId cannot be null/empty.");
            return false;
        }

        // A cert ID already stored under any user or endpoint is not stored again, and this still
        // counts as success.
        if (existCertificate(context, cert.getId())) {
            Log.w(LogUtil.getTag(), "Certificate already exists. Ignored: " + cert.getId());
            return true;
        }

        // Save to DB
        Certificate certificate = new Certificate(0, cert.getId(), username, senderEndpoint,
                JsonUtil.toJsonString(cert), System.currentTimeMillis());

        // Row id 0 is not sent, so the database assigns it. modified is the save time in
        // milliseconds.
        Uri uri = Certificate.getUri(context);
        boolean saved = context.getContentResolver().insert(uri, certificate.toContentValues()) != null;

        if (saved) {
            Log.d(LogUtil.getTag(), "Certificate saved : {}" + certificate.getCertificate());
            // Requests a backup pass only after a successful insert.
            BackupManager.dataChanged(context.getPackageName());
        } else {
            Log.d(LogUtil.getTag(), "Failed to save certificate for user=" + username + ", ep=" + senderEndpoint);
        }

        return saved;
    }

    /**
     * Get all certs in legacy ClaultProvider
     *
     * @param context Context
     * @return list of certificates
     */
    public static List<Certificate> getAllCertificates(Context context) {
        // Returns null when the query yields no cursor, and an empty list when the table has no
        // rows.
        List<Certificate> ret = null;
        Uri uri = Certificate.getUri(context);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            ret = new LinkedList<>();
            // A fresh cursor sits before the first row, so moveToNext visits every row.
            while (c.moveToNext()) {
                Certificate cert = Certificate.fromCursor(c);
                if (cert != null) {
                    ret.add(cert);
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * @param context Context
     * @param certs   list of certificates
     * @return true if all certs were restored; otherwise false
     */
    public static boolean restoreCertificates(Context context, List<Certificate> certs) {
        // A null list returns false and an empty list returns true, with no queries made.
        if (certs == null) {
            return false;
        }
        if (certs.isEmpty()) {
            return true;
        }

        boolean isAllSucceeded = true;
        Uri uri = Certificate.getUri(context);
        for (Certificate c : certs) {
            // check cert exists or not
            if (!existCertificate(context, c.getCertId())) {
                // insert to certificate table
                boolean inserted = context.getContentResolver().insert(uri, c.toContentValues()) != null;
                if (!inserted) {
                    isAllSucceeded = false;
                }
            }
        }

        return isAllSucceeded;
    }

}
