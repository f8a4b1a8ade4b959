/*
 * Session-authenticated POST /licenses request carrying a list of LicenseInfo models to upload.
 */
package com.ralvadex.ws.client.model.license;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@ServiceEndpoint(path = "/licenses",
        method = "POST")
@Authentication(Authentication.Type.SESSION)
public class UploadLicenseRequest extends Request {

    /**
     * The anonymous TypeReference keeps the generic List<LicenseInfo> type, which a plain class
     * literal cannot express; the list must be set.
     */
    public final Property<List<LicenseInfo>> licenses
        = this.<List<LicenseInfo>>newProperty("licenses",
                new TypeReference<List<LicenseInfo>>() { })
                    .required();

    public UploadLicenseRequest(final Context context) {
        super(context);
    }
}
