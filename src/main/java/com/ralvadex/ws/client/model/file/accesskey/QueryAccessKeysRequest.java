/*
 * Describes a session-authenticated GET that lists the access keys of one file. It extends
 * QueryRequest rather than the single-file base, so it declares its own file id.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files/{file_id}/access_keys")
public class QueryAccessKeysRequest extends QueryRequest {

    /**
     * Required, and named to match the {file_id} placeholder in the path. Validators.timeuuid
     * checks it and reports INVALID_FILE_ID.
     */
    public final UuidProperty fileId = newUuidProperty("file_id")
            .<UuidProperty>required()
            .with(Validators.timeuuid(ServiceError.INVALID_FILE_ID));

    public QueryAccessKeysRequest(Context context) {
        super(context);
    }

}
