/*
 * Describes a session-authenticated POST that uploads one numbered slice of a file's data. It uses
 * the same path as the slice GET request and differs only in the method.
 */
package com.ralvadex.ws.client.model.file.single;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/files/{file_id}/slices/{slice}")
public class UploadFileSliceRequest extends SingleFileRequestBase {

    /**
     * Required, and named to match the {slice} path placeholder. As in the slice download request,
     * it is checked by Validators.ge with 0L and reports INVALID_FILE_SLICE.
     */
    public final LongProperty slice = newLongProperty("slice")
            .<LongProperty>required()
            .with(Validators.ge(0L, ServiceError.INVALID_FILE_SLICE));

    /**
     * The slice bytes, held in a Base64Property and checked by Validators.base64, which reports
     * INVALID_FILE_DATA.
     */
    public final Base64Property data = newBase64Property("data")
            .<Base64Property>required()
            .with(Validators.base64(ServiceError.INVALID_FILE_DATA));

    public UploadFileSliceRequest(Context context) {
        super(context);
    }

}
