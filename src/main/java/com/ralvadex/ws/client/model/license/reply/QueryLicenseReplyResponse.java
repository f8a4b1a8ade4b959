/*
 * Response to the reply query; the TypeReference tells QueryResponse to read its results as a list
 * of LicenseReplyInfo.
 */
package com.ralvadex.ws.client.model.license.reply;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryLicenseReplyResponse extends QueryResponse<LicenseReplyInfo> {
    public QueryLicenseReplyResponse() {
        super(new TypeReference<List<LicenseReplyInfo>>() {
        });
    }
}
