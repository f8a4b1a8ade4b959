/*
 * Request model for soliciting a license, holding the requested access rights as a string and the
 * License object itself.
 */
package com.ralvadex.service.model;

import com.ralvadex.crypto.License;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

public class SendLicenseSolicitationInput extends CompositeInput {

    public final StringProperty accessRights = newStringProperty("access_rights");
    public final Property<License> license = newProperty("license", License.class);
}
