/*
 * Response that carries a single access key's details.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.file.FileAccessKeyInfo;
import com.ralvadex.ws.client.model.property.Property;

public class GetAccessKeyResponse extends Response {

    /**
     * The "access_key" entry of the response is parsed as a FileAccessKeyInfo.
     */
    public final Property<FileAccessKeyInfo> accessKey = newProperty("access_key", FileAccessKeyInfo.class);

}
