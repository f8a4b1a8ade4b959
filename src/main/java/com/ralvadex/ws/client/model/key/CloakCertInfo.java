/*
 * Holds the fields returned for one cloak certificate: owner, id, status, creation and expiry
 * times, type, encoded data and a public-key-only flag. Its single behavior, isExpired, compares
 * expires_at against the device clock.
 */
package com.ralvadex.ws.client.model.key;

import android.util.Log;

import com.ralvadex.enumeration.EntityStatus;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

import java.util.Date;

/**
 * Basic information about a certificate.
 *
 */
public class CloakCertInfo extends Model {

    public final StringProperty    user         = newStringProperty("user");
    public final UuidProperty      certId       = newUuidProperty("cert_id");
    /**
     * status is parsed into the EntityStatus enum, not kept as a raw string.
     */
    public final Property<EntityStatus> status       = newProperty("status", EntityStatus.class);
    public final TimestampProperty createdAt    = newTimestampProperty("created_at");
    public final TimestampProperty expiresAt    = newTimestampProperty("expires_at");
    public final StringProperty    certType     = newStringProperty("cert_type");
    public final StringProperty    certData     = newStringProperty("cert_data");
    public final BooleanProperty publicKeyOnly    = newBooleanProperty("public_key_only");  

	/**
	 * Returns false when expires_at is absent, so a certificate without an expiry never counts as
	 * expired. Otherwise it is expired once the expiry is at or before now: an expiry equal to the
	 * current instant is not after it, so the method yields true. The value is logged at debug
	 * level before the check.
	 */
	public boolean isExpired() {
		Log.d(LogUtil.getTag(), "CloakCertInfo expiresAt: " + this.expiresAt);
		return expiresAt.exists() && !expiresAt.asDate().after(new Date());
	}
}
