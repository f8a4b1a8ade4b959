/*
 * Response that lists a file's access keys as FileAccessKeyInfo items.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.file.FileAccessKeyInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryAccessKeysResponse extends QueryResponse<FileAccessKeyInfo> {

    public QueryAccessKeysResponse() {
        // The anonymous TypeReference subclass keeps the full List<FileAccessKeyInfo> type at run
        // time, which erasure would otherwise drop, so Jackson knows the element type.
        super(new TypeReference<List<FileAccessKeyInfo>>() {});
    }

}
