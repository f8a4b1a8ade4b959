/*
 * Reads the reply to creating a solicitation: the new solicitation's id, returned trimmed as a
 * UUID string, and the name of the targeted resource.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

public class CreateLicenseSolicitationResponse extends Response {
    public final UuidProperty solicitationId = newUuidProperty("solicitation_id");
    public final StringProperty resourceName = newStringProperty("resource_name");
}
