/*
 * Describes a session-authenticated GET of one numbered slice of a file's data. The slice number
 * fills the {slice} placeholder in the path.
 */
package com.ralvadex.ws.client.model.file.single;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files/{file_id}/slices/{slice}")
public class GetFileSliceRequest extends SingleFileRequestBase {

    /**
     * Required, and named to match the {slice} path placeholder. It is checked by Validators.ge
     * with the bound 0L, which reports INVALID_FILE_SLICE.
     */
    public final LongProperty slice = newLongProperty("slice")
            .<LongProperty>required()
            .with(Validators.ge(0L, ServiceError.INVALID_FILE_SLICE));

    public GetFileSliceRequest(Context context) {
        super(context);
    }

}
