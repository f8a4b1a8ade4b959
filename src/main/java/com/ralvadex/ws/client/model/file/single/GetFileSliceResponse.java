/*
 * Response that holds one slice of file data, its slice number and the slice count.
 */
package com.ralvadex.ws.client.model.file.single;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.LongProperty;

public class GetFileSliceResponse extends Response {

    public final LongProperty slice = newLongProperty("slice");

    /**
     * The JSON key "num_slices" differs from the field name sliceCount.
     */
    public final LongProperty sliceCount = newLongProperty("num_slices");

    /**
     * The slice bytes arrive as a base64 property.
     */
    public final Base64Property data = newBase64Property("data");

}
