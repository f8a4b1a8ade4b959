/*
 * Response to the license query; the TypeReference tells QueryResponse to read its results as a
 * list of LicenseInfo.
 */
package com.ralvadex.ws.client.model.license;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryLicensesResponse extends QueryResponse<LicenseInfo> {
    public QueryLicensesResponse() {
        super(new TypeReference<List<LicenseInfo>>() {
        });
    }
}
