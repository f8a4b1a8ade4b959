/*
 * Describes a session-authenticated POST to a file's pull path. The single property names the
 * other user by email address.
 */
package com.ralvadex.ws.client.model.file.pull;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/files/{file_id}/pull")
public class PullFileRequest extends SingleFileRequestBase {

    /**
     * The value is trimmed and lower-cased, so surrounding spaces or capital letters do not make
     * the same address differ. Validators.email reports INVALID_EMAIL.
     */
    public final StringProperty fromUser = newStringProperty("from_user")
            .trim().lower()
            .<StringProperty>required()
            .with(Validators.email(ServiceError.INVALID_EMAIL));

    public PullFileRequest(Context context) {
        super(context);
    }

}
