/*
 * Reads query results as a list of LicenseSolicitationInfo. The anonymous TypeReference keeps the
 * generic element type available at runtime for Jackson.
 */
package com.ralvadex.ws.client.model.license.solicitation;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryLicenseSolicitationResponse extends QueryResponse<LicenseSolicitationInfo> {

    public QueryLicenseSolicitationResponse() {
        super(new TypeReference<List<LicenseSolicitationInfo>>() {
        });
    }
}
