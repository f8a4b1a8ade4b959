/*
 * Response that carries one file's information.
 */
package com.ralvadex.ws.client.model.file.single;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.file.FileInfo;
import com.ralvadex.ws.client.model.property.Property;

public class GetFileInfoResponse extends Response {

    /**
     * The "info" entry of the response is parsed as a FileInfo.
     */
    public final Property<FileInfo> info = newProperty("info", FileInfo.class);

}
