/*
 * Reloads the locally stored users for the account of the current credential. It builds a users
 * query filtered by that account and has QueryClient.listAll page through the "company_users"
 * query. Three callbacks drive the paging: one gives a cursor from a user's email, one makes a
 * fresh response object per page, and one gathers each page's users into a shared list. When the
 * handler sees the last page, it deletes all stored users and saves the gathered list in their
 * place. Any query error returns CLIENT_QUERY_USERS_ERROR.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.Users;
import com.ralvadex.db.tables.User;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadCompanyUsersInput;
import com.ralvadex.service.model.LoadCompanyUsersOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.QueryClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.user.QueryUsersRequest;
import com.ralvadex.ws.client.model.user.QueryUsersResponse;
import com.ralvadex.ws.client.model.user.UserInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserProcessor extends ServiceProcessor {
    private static final String QUERY_NAME = "company_users";
    private Context ctx;

    public UserProcessor(BaseService context) {
        super(context, LoadCompanyUsersInput.class, LoadCompanyUsersOutput.class);
        ctx = context;
    }

    @Override
    public ServiceError doWork(Intent i, Model input, Model output) {
        Log.d(LogUtil.getTag(), "In UserProcessor doWork");
        QueryUsersRequest request = new QueryUsersRequest(getContext());
        Map<String, String> filter = new HashMap<>();

        UserCredential credential = ApiManager.getInstance(ctx).getCredential();
        // With no credential the account is null, and that null is still put into the filter.
        String account = credential == null ? null : credential.account.get();

        Log.d(LogUtil.getTag(), "Loading users for account: " + account);
        filter.put("account", account);
        request.filter.set(filter);

        new QueryUsersResponse();
        // The list is shared across all handler calls and is written to the database only once the
        // final page arrives. If no call comes with hasMore false, the stored users stay as they
        // were.
        final List<User> tempUsers = new LinkedList<>();
        ServiceError error = QueryClient.listAll(getContext(),
                QUERY_NAME, request,
                new QueryClient.CursorFactory<UserInfo>() {
                    @Override
                    public String get(UserInfo info) {
                        // The paging cursor is derived from a user's email; a null item yields a
                        // null cursor.
                        return info == null ? null : info.getEmail();
                    }
                },
                new QueryClient.QueryResponseFactory<UserInfo>() {
                    @Override
                    public QueryResponse<UserInfo> get() {
                        // A new response object is made for each page fetched.
                        return new QueryUsersResponse();
                    }
                },
                new QueryClient.QueryDataHandler<UserInfo>() {
                    @Override
                    public void handle(List<UserInfo> queryInfos, Long version, boolean hasMore) {
                        // A page with a null list adds nothing but can still be the final page
                        // that triggers the replacement.
                        if (queryInfos != null) {
                            for (UserInfo queryInfo : queryInfos) {
                                Log.d(LogUtil.getTag(), "User email:" + queryInfo.getEmail());
                                tempUsers.add(new User().withInfo(queryInfo));
                            }
                        }
                        if (!hasMore) {
                            Log.d(LogUtil.getTag(), "No more data. Replacing exiting. list size " + tempUsers.size());
                            // The table is replaced rather than merged, so users missing from the
                            // query result are removed locally.
                            Users.deleteAll(getContext(), new User());
                            Users.save(getContext(), tempUsers);
                            Log.d(LogUtil.getTag(), "Users saved.");
                        }
                    }
                });
        Log.d(LogUtil.getTag(), "Has result from users query: " + error.toString());
        if (error != ServiceError.OK) {
            Log.e(LogUtil.getTag(), "Failed to query users");
            return LocalError.CLIENT_QUERY_USERS_ERROR;
        }

        return ServiceError.OK;
    }
}
