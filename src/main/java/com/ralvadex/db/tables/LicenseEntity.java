/*
 * Maps one row of the license table to typed properties. A row is filled either from the
 * LicenseInfo web-service model, whose copyTo writes into this object, or from a License object,
 * which is also stored whole in the data column. resourceId is the query key. isValid checks the
 * validity window against the device clock.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.crypto.License;
import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.property.LicenseProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * Represents the issuance of a resource license to a subject.
 *
 */
public class LicenseEntity extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "license";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public static final String COL_LICENSE_ID = "license_id";
    public static final String COL_CREATOR = "creator";
	public static final String COL_CREATOR_KEY_ID = "creator_key_id";
	public static final String COL_RESOURCE_NAME = "resource_name";
    public static final String COL_RECIPIENT = "recipient";
	public static final String COL_RECIPIENT_KEY_ID = "recipient_key_id";
	
    public static final String COL_RESOURCE_ID = "resource_id";
    public static final String COL_DATA = "data";
    public static final String COL_ACCESS_RIGHTS = "access_rights";
    public static final String COL_RESOURCE_TYPE = "resource_type";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_VALID_FROM = "valid_from";
    public static final String COL_EXPIRES_AT = "expires_at";

    public final UuidProperty licenseId = (UuidProperty) newUuidProperty(COL_LICENSE_ID).required();
	public final StringProperty resourceType = (StringProperty)newStringProperty(COL_RESOURCE_TYPE).required();
    @QueryKey
	public final StringProperty resourceId = (StringProperty)newStringProperty(COL_RESOURCE_ID).required();
	public final StringProperty resourceName = (StringProperty)newStringProperty(COL_RESOURCE_NAME).required();
	public final StringProperty creator = (StringProperty)newStringProperty(COL_CREATOR).required();
	public final UuidProperty creatorKeyId = (UuidProperty) newUuidProperty(COL_CREATOR_KEY_ID).required();
	public final StringProperty recipient = (StringProperty)newStringProperty(COL_RECIPIENT).required();
	public final UuidProperty recipientKeyId = (UuidProperty) newUuidProperty(COL_RECIPIENT_KEY_ID).required();
	/**
	 * Holds the License object itself, which withLicense stores unchanged.
	 */
	public final LicenseProperty data = (LicenseProperty) newLicenseProperty(COL_DATA).required();
	public final StringProperty accessRights = newStringProperty(COL_ACCESS_RIGHTS);
	public final TimestampProperty createdAt = newTimestampProperty(COL_CREATED_AT);
	public final TimestampProperty validFrom = newTimestampProperty(COL_VALID_FROM);
	public final TimestampProperty expiresAt = newTimestampProperty(COL_EXPIRES_AT);
        
    public LicenseEntity() {
    	super();
    	init();
    }

    /**
     * Fills from info before init(), and a null info means only init() runs.
     */
    public LicenseEntity(final LicenseInfo info) {
    	withInfo(info);
    	init();
    }

	@Override
	protected void init() {
		super.init();
	}

	public LicenseEntity withInfo(LicenseInfo info) {
		if (info == null) {
			return this;
		}
		// The copy is delegated to the info object, so which columns get set depends on
		// LicenseInfo.copyTo.
		info.copyTo(this);
		return this;
	}

	/**
	 * Usernames go to creator and recipient, while getCreator and getRecipient go to the key-id
	 * columns. The license type is stored as text in resourceType.
	 */
	public LicenseEntity withLicense(License lic) {
		if (lic == null) {
			return this;
		}
		licenseId.set(lic.getId());
		resourceType.set(TextUtil.asString(lic.getLicenseType()));
		resourceId.set(lic.getResourceId());
		resourceName.set(lic.getResourceName());
		creator.set(lic.getCreatorUsername());
		creatorKeyId.set(lic.getCreator());
		recipient.set(lic.getRecipientUsername());
		recipientKeyId.set(lic.getRecipient());
		data.set(lic);
		createdAt.set(lic.getCreation());
		validFrom.set(lic.getValidFrom());
		expiresAt.set(lic.getExpiry());
		accessRights.set(lic.getAccessRights());
		return this;
	}

	@JsonIgnore
	public boolean isValid(){
		// Valid when now is not before validFrom and not after expiresAt, and either bound may be
		// missing. Examples: a validFrom of tomorrow gives false, an expiresAt exactly equal to
		// now still gives true, and both null gives true.
		final Date hasnt = validFrom.asDate();
		final Date now = new Date();
		if(hasnt != null && hasnt.after(now)) {
			return false;
		}
		final Date has = expiresAt.asDate();
		return has == null || !has.before(now);
	}

   	public Uri getUri() {
        return URI;
    }	
    
	@Override
	public String getDefaultSortOrder() {
		return COL_CREATED_AT+" desc";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
