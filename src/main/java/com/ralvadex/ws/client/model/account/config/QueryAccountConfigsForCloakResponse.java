/*
 * Holds a list reply of AccountConfigInfo entries; the anonymous TypeReference subclass keeps the
 * generic List element type for Jackson.
 */
package com.ralvadex.ws.client.model.account.config;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryAccountConfigsForCloakResponse extends QueryResponse<AccountConfigInfo> {
    public QueryAccountConfigsForCloakResponse() {
        super(new TypeReference<List<AccountConfigInfo>>() {});
    }
}
