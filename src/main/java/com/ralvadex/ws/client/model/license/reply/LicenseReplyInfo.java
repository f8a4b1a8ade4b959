/*
 * Flat view of a license reply that puts reply, solicitation and license fields in one model, read
 * by Jackson through a bundle deserializer. Every field is a plain property with no validation, so
 * any of them may be missing after reading.
 */
package com.ralvadex.ws.client.model.license.reply;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson builds instances only through the nested Deserializer, which passes this class to
 * JsonUtil.BundleDeserializer.
 */
@JsonDeserialize(using = LicenseReplyInfo.Deserializer.class)
public class LicenseReplyInfo extends Model {

    public static class Deserializer
            extends JsonUtil.BundleDeserializer<LicenseReplyInfo> {

        public Deserializer() {
            super(LicenseReplyInfo.class);
        }
    }

    /** Reply fields */

    public final UuidProperty replyId
        = newUuidProperty("reply_id");

    /**
     * Holds the raw result text rather than a LicenseResult, so it is not checked against the
     * accepted and rejected values.
     */
    public final StringProperty result
        = newStringProperty("result");

    /** Solicitation Fields */

    public final UuidProperty solicitationId
        = newUuidProperty("solicitation_id");

    /**
     * solicitor and approver use the same names that QueryLicenseReplyRequest filters on as email
     * addresses.
     */
    public final StringProperty solicitor
        = newStringProperty("solicitor");

    public final StringProperty approver
        = newStringProperty("approver");

    public final TimestampProperty sentAt
        = newTimestampProperty("sent_at");

    /** License Fields */

    public final StringProperty license
        = newStringProperty("license");

    /**
     * Unlike LicenseInfo, the license above is kept as a plain string property, not a License
     * object.
     */
    public final StringProperty resourceType
        = newStringProperty("resource_type");

    public final StringProperty resourceId
        = newStringProperty("resource_id");

    public final StringProperty resourceName
        = newStringProperty("resource_name");

    public final StringProperty accessRights
        = newStringProperty("access_rights");

    /** License Id */

    public final UuidProperty licenseId
        = newUuidProperty("license_id");
}
