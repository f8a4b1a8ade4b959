/*
 * Holds one license as a model of named properties that Jackson reads through a bundle
 * deserializer or that is filled from a crypto License. withLicense copies the License's ids,
 * parties, key ids, access rights and timestamps into the properties and keeps the License itself
 * in data, which getLicense returns.
 */
package com.ralvadex.ws.client.model.license;

import com.ralvadex.crypto.License;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.LicenseProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson builds instances only through the nested Deserializer, which passes this class to
 * JsonUtil.BundleDeserializer.
 */
@JsonDeserialize(using = LicenseInfo.Deserializer.class)
public class LicenseInfo extends Model {

    public static class Deserializer extends JsonUtil.BundleDeserializer<LicenseInfo> {

        public Deserializer() {
            super(LicenseInfo.class);
        }
    }

    public final UuidProperty licenseId
        = newUuidProperty("license_id");

    public final StringProperty resourceType
        = newStringProperty("resource_type");

    public final StringProperty resourceId
        = newStringProperty("resource_id");

    public final StringProperty resourceName
        = newStringProperty("resource_name");

    public final StringProperty creator
        = newStringProperty("creator");

    public final StringProperty creatorKeyId
        = newStringProperty("creator_key_id");

    public final StringProperty recipient
        = newStringProperty("recipient");

    public final StringProperty recipientKeyId
        = newStringProperty("recipient_key_id");

    public final LicenseProperty data
        = newLicenseProperty("data");

    public final StringProperty accessRights
        = newStringProperty("access_rights");

    public final TimestampProperty createdAt
        = newTimestampProperty("created_at");

    public final TimestampProperty validFrom
        = newTimestampProperty("valid_from");

    public final TimestampProperty expiresAt
        = newTimestampProperty("expires_at");

    public LicenseInfo() {
    }

    public LicenseInfo(final License lic) {
        withLicense(lic);
    }

    /**
     * Overwrites the properties from lic and returns this for chaining; a null lic changes
     * nothing, so new LicenseInfo(null) stays empty.
     */
    public LicenseInfo withLicense(final License lic) {
        if (lic == null) {
            return this;
        }
        licenseId.set(lic.getId());
        resourceId.set(lic.getResourceId());
        resourceType.set(TextUtil.asString(lic.getLicenseType()));
        resourceName.set(lic.getResourceName());
        creator.set(lic.getCreatorUsername());
        // The key-id properties take getCreator and getRecipient, while creator and recipient take
        // the usernames; keep the two pairs apart when changing this mapping.
        creatorKeyId.set(lic.getCreator());
        recipient.set(lic.getRecipientUsername());
        recipientKeyId.set(lic.getRecipient());
        // data keeps the License object itself, which is what getLicense hands back.
        data.set(lic);
        createdAt.set(lic.getCreation());
        validFrom.set(lic.getValidFrom());
        expiresAt.set(lic.getExpiry());
        accessRights.set(lic.getAccessRights());
        return this;
    }

    @JsonIgnore
    public License getLicense() {
        return data.get();
    }

    /**
     * True only when all seven listed properties exist; licenseId, creator, accessRights and the
     * three timestamps are not checked, so a model without them still passes.
     */
    @JsonIgnore
    public boolean isValid() {
        return resourceType.exists()
                && resourceId.exists()
                && resourceName.exists()
                && creatorKeyId.exists()
                && recipient.exists()
                && recipientKeyId.exists()
                && data.exists();
    }
}
