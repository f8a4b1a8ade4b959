/*
 * Holds the endpoint list returned by a query. The anonymous TypeReference keeps the element type
 * List<UserEndpointInfo> at runtime, which erasure would otherwise lose.
 */
package com.ralvadex.ws.client.model.user.endpoint;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Response to query user endpoint.
 *
 */
public class QueryUserEndpointResponse extends QueryResponse<UserEndpointInfo> {
    public QueryUserEndpointResponse() {
        super(new TypeReference<List<UserEndpointInfo>>() {});
    }
}
