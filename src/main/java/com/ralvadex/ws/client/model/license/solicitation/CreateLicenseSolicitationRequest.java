/*
 * Describes the body of a session-authenticated POST to /licenses/solicitations. The body carries
 * an optional approver email, the license being solicited, and the type, id and access rights of
 * the resource it targets. Each public field is a property declared under its wire name.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/licenses/solicitations")
public class CreateLicenseSolicitationRequest extends Request {
    /**
     * The approver is lower-cased and trimmed only when read back. The email check runs from
     * consume() only when the field exists, so leaving it unset passes.
     */
    public final StringProperty approver = newStringProperty("approver").lower().trim().optional()
            .with(Validators.email(ServiceError.INVALID_APPROVER));

    /**
     * Soliciting a license
     */
    public final Property<LicenseInfo> license = newProperty("license", LicenseInfo.class);

    /**
     * These three have no required flag or validator set here, so nothing in this class rejects
     * them when they are absent.
     */
    public final StringProperty resourceType = newStringProperty("resource_type");
    public final StringProperty resourceId = newStringProperty("resource_id");
    public final StringProperty accessRights = newStringProperty("access_rights");

    public CreateLicenseSolicitationRequest(Context context) {
        super(context);
    }
}
