/*
 * Describes a session-authenticated DELETE of one access key under one file. The key id property
 * and its checks come from SingleAccessKeyRequestBase.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "DELETE", path = "/files/{file_id}/access_keys/{key_id}")
public class DeleteAccessKeyRequest extends SingleAccessKeyRequestBase {

    public DeleteAccessKeyRequest(Context context) {
        super(context);
    }

}
