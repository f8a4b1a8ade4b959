/*
 * Lists users by GET /users under session authentication. It extends QueryRequest and adds an
 * optional account filter, which is trimmed and checked by the account validator.
 * QueryUsersRequest uses the same path and method but filters with a free-form map instead.
 */
package com.ralvadex.ws.client.model.user;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.QueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@ServiceEndpoint(method = "GET", path = "/users")
@Authentication(Authentication.Type.SESSION)
public class QueryUserRequest extends QueryRequest {
    public final StringProperty account = (StringProperty) newStringProperty("account").trim().optional().with(Validators.account(ServiceError.INVALID_ACCOUNT_NAME));

    public QueryUserRequest(Context context) {
        super(context);
    }
}
