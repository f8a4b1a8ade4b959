/*
 * Builds the session-authenticated POST /licenses/replies request that answers a solicitation with
 * an accepted or rejected result. The solicitation id and result must always be set, while the
 * license becomes required only when result holds ACCEPTED, which the license property learns by
 * calling back into result.
 */
package com.ralvadex.ws.client.model.license.reply;

import android.content.Context;

import com.ralvadex.compat.function.Supplier;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(path = "/licenses/replies",
        method = "POST")
@Authentication(Authentication.Type.SESSION)
public class CreateLicenseReplyRequest extends Request {

    public final UuidProperty solicitationId
        = (UuidProperty) newUuidProperty("solicitation_id")
                .required()
                .with(Validators.timeuuid(ServiceError.INVALID_SOLICITATION_ID));

    /**
     * Validators.object checks the value as a LicenseResult and reports INVALID_REPLY on failure.
     */
    public final Property<LicenseResult> result
        = newProperty("result", LicenseResult.class)
                .required()
                .with(Validators.object(LicenseResult.class, ServiceError.INVALID_REPLY));

    // The license is only required when the reply accepts the solicitation
    public final Property<LicenseInfo> license
        = newProperty("license", LicenseInfo.class)
                .requiredIf(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        // Read through the supplier each time it is asked, so it reflects whatever
                        // result holds at that moment; a REJECTED or unset result leaves license
                        // optional.
                        return result.equalsValue(LicenseResult.ACCEPTED);
                    }
                }).with(Validators.object(LicenseInfo.class, ServiceError.INVALID_REPLY));

    public CreateLicenseReplyRequest(final Context context) {
        super(context);
    }
}
