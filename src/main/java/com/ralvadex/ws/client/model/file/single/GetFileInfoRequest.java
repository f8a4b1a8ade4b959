/*
 * Describes a session-authenticated GET of one file's information. It adds nothing to
 * SingleFileRequestBase apart from its endpoint and authentication annotations.
 */
package com.ralvadex.ws.client.model.file.single;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files/{file_id}")
public class GetFileInfoRequest extends SingleFileRequestBase {

    public GetFileInfoRequest(Context context) {
        super(context);
    }

}
