/*
 * Stores certificates per user in the cloak_cert table and converts them to and from the
 * CloakCertInfo web model. withInfo lets the info object copy itself into this row, and toInfo
 * builds a new info from the columns. isValid and isExpired judge a stored certificate by its
 * required columns and its expiry time. certData is secure, so DbModel keeps it encrypted as
 * base64 text.
 */
package com.ralvadex.db.tables;

import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.key.CloakCertInfo;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class CloakCert extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "cloak_cert";

    // columns.
    public static final String COL_USER = "user";

    public static final String COL_CERT_ID = "cert_id";

    public static final String COL_OTHER_ID = "other_id";

    public static final String COL_STATUS = "status";

    public static final String COL_CREATED_AT = "created_at";

    public static final String COL_EXPIRES_AT = "expires_at";

    public static final String COL_CERT_TYPE = "cert_type";

    public static final String COL_CERT_DATA = "cert_data";

    public static final String COL_PUB_KEY_ONLY = "public_key_only";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    /**
     * No index is given, so this key takes the default 0. That makes user the first argument to
     * getQuerySelection, followed by certId and then otherId.
     */
    @QueryKey
    public final StringProperty user = newStringProperty(COL_USER);

    @QueryKey(1)
    public final UuidProperty certId = newUuidProperty(COL_CERT_ID);

    @QueryKey(2)
    public final StringProperty otherId = newStringProperty(COL_OTHER_ID);

    public final StringProperty status = newStringProperty(COL_STATUS);

    public final TimestampProperty createdAt = newTimestampProperty(COL_CREATED_AT);

    public final TimestampProperty expiresAt = newTimestampProperty(COL_EXPIRES_AT);

    public final StringProperty certType = newStringProperty(COL_CERT_TYPE);

    public final StringProperty certData = (StringProperty) newStringProperty(COL_CERT_DATA).secure(true);

    public final BooleanProperty publicKeyOnly = newBooleanProperty(COL_PUB_KEY_ONLY);

    public CloakCert() { init(); }

    public CloakCert(CloakCertInfo info) {
        withInfo(info);
        init();
    }

    public CloakCert withInfo(CloakCertInfo info) {
        if (info == null) { return this; }
        info.copyTo(this);
        return this;
    }

    /**
     * Builds a new info from the current columns; otherId is not carried over. status is stored as
     * a plain string and converted back with EntityStatus.valueOf, which throws when the value is
     * null or names no constant.
     */
    public CloakCertInfo toInfo() {
        CloakCertInfo info = new CloakCertInfo();
        info.user.set(user);
        info.certId.set(certId);
        info.status.set(EntityStatus.valueOf(status.get()));
        info.createdAt.set(createdAt);
        info.expiresAt.set(expiresAt);
        info.certType.set(certType.get());
        info.certData.set(certData);
        info.publicKeyOnly.set(publicKeyOnly);
        return info;
    }

    @JsonIgnore
    public boolean isValid() {
        return user.exists() && certId.exists() && certData.exists() && !isExpired();
    }

    @JsonIgnore
    public boolean isExpired() {
        Log.d(LogUtil.getTag(),"In CloakCert isExpired isExpired: "+user);
        Log.d(LogUtil.getTag(),"In CloakCert isExpired expiresAt: "+expiresAt);
        // A certificate without an expiry never expires. With one, the expiry must lie strictly
        // after now to pass, so an expiry equal to the current instant already counts as expired.
        if (expiresAt.exists()) {
            final Date expires = expiresAt.asDate();
            return !expires.after(new Date());
        }
        return false;
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    @Override
    public String getDefaultSortOrder() {
        // Most recently created certificates come first.
        return CloakCert.COL_CREATED_AT + " desc";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
