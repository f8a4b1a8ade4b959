/*
 * Session-authenticated DELETE request for one license reply, addressed through the {reply_id}
 * placeholder in its path.
 */
package com.ralvadex.ws.client.model.license.reply;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(path = "/licenses/replies/{reply_id}",
        method = "DELETE")
@Authentication(Authentication.Type.SESSION)
public class DeleteLicenseReplyRequest extends Request {

    /**
     * Must be set and pass the time-based UUID check; otherwise validation reports
     * INVALID_REPLY_ID.
     */
    public final UuidProperty replyId =
        (UuidProperty) newUuidProperty("reply_id")
                .required()
                .with(Validators.timeuuid(ServiceError.INVALID_REPLY_ID));

    public DeleteLicenseReplyRequest(final Context context) {
        super(context);
    }
}
