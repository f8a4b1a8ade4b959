/*
 * Describes a session-authenticated GET of one access key under one file. It reuses the key id
 * property and checks from SingleAccessKeyRequestBase.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files/{file_id}/access_keys/{key_id}")
public class GetAccessKeyRequest extends SingleAccessKeyRequestBase {

    public GetAccessKeyRequest(Context context) {
        super(context);
    }

}
