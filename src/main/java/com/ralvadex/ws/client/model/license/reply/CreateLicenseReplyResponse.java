/*
 * Answer to creating a license reply, carrying the reply id and a license id as UUID properties.
 */
package com.ralvadex.ws.client.model.license.reply;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.UuidProperty;

public class CreateLicenseReplyResponse extends Response {

    public final UuidProperty replyId
        = newUuidProperty("reply_id");

    public final UuidProperty licenseId
        = newUuidProperty("license_id");

}
