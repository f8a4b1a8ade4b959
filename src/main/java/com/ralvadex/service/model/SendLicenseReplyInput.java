/*
 * Request model for replying to a license solicitation, carrying the solicitation id and the
 * LicenseResult, with no required flags or validators set.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.license.reply.LicenseResult;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

public class SendLicenseReplyInput extends CompositeInput {

    public final StringProperty solicitationId = newStringProperty("solicitation_id");
    public final Property<LicenseResult> result = newProperty("result", LicenseResult.class);
}
