/*
 * QueryResponse typed to UserInfo items; it captures List<UserInfo> through an anonymous
 * TypeReference, so the element type survives erasure.
 */
package com.ralvadex.ws.client.model.user;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryUsersResponse extends QueryResponse<UserInfo> {
    public QueryUsersResponse() {
        super(new TypeReference<List<UserInfo>>() {
        });
    }
}
