package com.ralvadex.db.query;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.tables.CloakCert;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;

import java.util.List;

public class CloakCerts extends QueryHelper {

    public static CloakCert find(Context ctx, long id) {
        return find(ctx, CloakCert.class, id);
    }
    /**
     * Find the latest cert for a given user.
     * @param ctx     Context
     * @param user    User name
     * @param acceptExpiredKey should the result accept expired certs.
     * @param requirePrivateKey whether the returned result must contain private key.
     * @return latest valid cert for the user, or null if not found.
     */
    public static CloakCert findLatest(Context ctx, final String user,
                                       boolean acceptExpiredKey, boolean requirePrivateKey) {
        Log.d(LogUtil.getTag(), "In CloakCerts findLatest, user: " + user);
        Log.d(LogUtil.getTag(), "In CloakCerts findLatest, acceptExpiredKey: " + acceptExpiredKey);
        Log.d(LogUtil.getTag(), "In CloakCerts findLatest, requirePrivateKey: " + requirePrivateKey);
        // Passes null for the cert id. The first cert in the returned order that passes both
        // filters is returned, so "latest" depends on that order.
        List<CloakCert> certs = list(ctx, CloakCert.class, user, null);
        if (certs == null || certs.isEmpty()) {
            Log.w(LogUtil.getTag(), "No cert found for user " + user);
            return null;
        }
        // Set for any expired cert seen, even one accepted by acceptExpiredKey, so the method can
        // throw instead of returning null.
        Boolean hasExpired = false;
        for (CloakCert cert : certs) {
            Log.d(LogUtil.getTag(), "cert found, isExpired: " + cert.isExpired());
            if (cert.isExpired()) {
                hasExpired = true;
            }
            if (!acceptExpiredKey && cert.isExpired()) {
                continue;
            }
            Log.d(LogUtil.getTag(), "cert found, cert.publicKeyOnly.isTrue(): " + cert.publicKeyOnly.isTrue());
            // && binds before ||. With requirePrivateKey, public-key-only certs are skipped;
            // without it, certs where publicKeyOnly is false are skipped.
            if (requirePrivateKey && cert.publicKeyOnly.isTrue() || !requirePrivateKey && cert.publicKeyOnly.isFalse()) {
                continue;
            }
            Log.d(LogUtil.getTag(), "Cert found for user: " + user + ", id=" + cert.certId);
            return cert;
        }
        Log.w(LogUtil.getTag(), "No valid cert found for user " + user
                + ", where private key is required: " + requirePrivateKey);
        // Throws only when nothing qualified and some expired cert was seen. With acceptExpiredKey
        // true this still fires if expired certs were rejected for their key type.
        if (hasExpired) {
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }
        return null;
    }

    /**
     * Find a cert for a given user and certificate ID.
     * @param ctx     Context
     * @param user    User name
     * @param certId  Certificate ID
     * @param acceptExpiredKey should the result accept expired certs.
     * @return valid cert for the user with the given cerdId, or null if not found.
     */
    public static CloakCert find(Context ctx, final String user,
                                       final String certId, boolean acceptExpiredKey) {
        Log.d(LogUtil.getTag(), "In CloakCerts find user " + user + " certId " + certId);
        Log.d(LogUtil.getTag(), "In CloakCerts find, acceptExpiredKey: " + acceptExpiredKey);
        Boolean hasExpired = false;
        // Unlike findLatest, public-key-only certs are always rejected here, whatever the caller
        // needs.
        List<CloakCert> certs = list(ctx, CloakCert.class, user, certId);
        if (certs == null || certs.isEmpty()) {
            Log.w(LogUtil.getTag(), "No cert found for user " + user + " certId " + certId);
            return null;
        }
        for (CloakCert cert : certs) {
            Log.d(LogUtil.getTag(), "cert found, isExpired: " + cert.isExpired());
            if (cert.isExpired()) {
                hasExpired = true;
            }
            if (!acceptExpiredKey && cert.isExpired()) {
                continue;
            }
            Log.d(LogUtil.getTag(), "cert found, cert.publicKeyOnly.isTrue(): " + cert.publicKeyOnly.isTrue());
            if (cert.publicKeyOnly.isTrue()) {
                continue;
            }
            Log.d(LogUtil.getTag(), "Cert found for user: " + user + ", id=" + cert.certId);
            return cert;
        }
        Log.w(LogUtil.getTag(), "No valid cert found for user " + user
                + " certId " + certId);
        // Same rule as findLatest: no match plus any expired cert seen raises CERTIFICATE_EXPIRED
        // instead of returning null.
        if (hasExpired) {
            throw new ServiceException(ServiceError.CERTIFICATE_EXPIRED);
        }
        return null;
    }

    public static int deleteAll(Context ctx) {
        return deleteAll(ctx, new CloakCert());
    }
}
