/*
 * Holds one solicitation record as read from the service: who sent it, to whom, when, and which
 * license and resource it concerns. Jackson builds instances through the nested Deserializer,
 * which passes this class to JsonUtil.BundleDeserializer.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = LicenseSolicitationInfo.Deserializer.class)
public class LicenseSolicitationInfo extends Model {

    public final UuidProperty solicitationId = newUuidProperty("solicitation_id");
    public final StringProperty solicitor = newStringProperty("solicitor");
    public final StringProperty approver = newStringProperty("approver");
    /**
     * Stored as a long through TimestampProperty, so asDate() gives null for a zero or negative
     * value.
     */
    public final TimestampProperty sentAt = newTimestampProperty("sent_at");

    /**
     * Here license is read as plain text, whereas the create request holds it as a LicenseInfo
     * object.
     */
    public final StringProperty license = newStringProperty("license");
    public final StringProperty resourceType = newStringProperty("resource_type");
    public final StringProperty resourceId = newStringProperty("resource_id");
    public final StringProperty resourceName = newStringProperty("resource_name");
    public final StringProperty accessRights = newStringProperty("access_rights");

    public static class Deserializer extends JsonUtil.BundleDeserializer<LicenseSolicitationInfo> {
        public Deserializer() {
            super(LicenseSolicitationInfo.class);
        }
    }
}
