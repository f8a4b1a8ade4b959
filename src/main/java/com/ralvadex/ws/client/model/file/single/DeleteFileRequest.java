/*
 * Describes a session-authenticated DELETE of one file. It adds nothing to SingleFileRequestBase
 * apart from its endpoint and authentication annotations.
 */
package com.ralvadex.ws.client.model.file.single;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "DELETE", path = "/files/{file_id}")
public class DeleteFileRequest extends SingleFileRequestBase {

    public DeleteFileRequest(Context context) {
        super(context);
    }

}
