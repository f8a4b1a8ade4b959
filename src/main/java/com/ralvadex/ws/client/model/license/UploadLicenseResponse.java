/*
 * Reply to an upload, carrying the license_ids the service returns as a list of strings.
 */
package com.ralvadex.ws.client.model.license;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.StringListProperty;

public class UploadLicenseResponse extends Response {

    public final StringListProperty licenseIds
        = newStringListProperty("license_ids");

}
