/*
 * Typed QueryResponse whose items are UserProfileInfo; the anonymous TypeReference subclass keeps
 * List<UserProfileInfo> available at runtime despite erasure.
 */
package com.ralvadex.ws.client.model.user;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class QueryUserResponse extends QueryResponse<UserProfileInfo> {

    public QueryUserResponse() {
        super(new TypeReference<List<UserProfileInfo>>() {
        });
    }
}
