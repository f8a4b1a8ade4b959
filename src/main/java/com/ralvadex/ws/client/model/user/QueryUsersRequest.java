/*
 * Session-authenticated GET /users query that adds a required filter map of string keys to string
 * values on top of QueryRequest.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

@ServiceEndpoint(method = "GET", path = "/users")
@Authentication(Authentication.Type.SESSION)
public class QueryUsersRequest extends QueryRequest {
    /**
     * The anonymous TypeReference subclass keeps the Map<String, String> type arguments, which a
     * plain Map.class token would lose.
     */
    public final Property<Map<String, String>> filter = newProperty("filter", new TypeReference<Map<String, String>>() {
    }).required();

    public QueryUsersRequest(Context context) {
        super(context);
    }
}
