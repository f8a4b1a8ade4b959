/*
 * Response model for an upload, returning the file id and the uri of the uploaded file.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class UploadFileOutput extends CompositeOutput {

    public final StringProperty fileId = newStringProperty("file_id");
    public final StringProperty uri = newStringProperty("uri");

}
