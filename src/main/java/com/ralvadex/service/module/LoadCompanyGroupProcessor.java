/*
 * Downloads the groups owned by the signed-in account page by page and replaces the local group
 * table with the full result. doWork builds a QueryGroupsRequest that carries the account as owner
 * and the cached version for this query's key. It then hands the request to QueryClient.listAll
 * with three callbacks: one turns each GroupInfo into a cursor string, one creates an empty
 * response, and one collects each page. Only the call that reports no more pages triggers the
 * local replacement, so the table is swapped as a whole.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.CacheVersions;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadCompanyGroupsInput;
import com.ralvadex.service.model.LoadCompanyGroupsOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.QueryClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.group.GroupInfo;
import com.ralvadex.ws.client.model.group.QueryGroupsRequest;
import com.ralvadex.ws.client.model.group.QueryGroupsResponse;

import java.util.LinkedList;
import java.util.List;

public class LoadCompanyGroupProcessor extends ServiceProcessor {
    private static final String QUERY_NAME = "company_groups_query";
    /**
     * Set from the service in the constructor, so the service itself is the Context used to reach
     * the ApiManager credential.
     */
    private Context ctx;

    public LoadCompanyGroupProcessor(BaseService service) {
        super(service, LoadCompanyGroupsInput.class, LoadCompanyGroupsOutput.class);
        ctx = service;
    }

    @Override
    public ServiceError doWork(Intent intent, Model input, final Model output) {
        Log.d(LogUtil.getTag(), "In LoadCompanyGroupProcessor doWork");

        // perform the paged query
        final String clientQueryId = QUERY_NAME;
        QueryGroupsRequest queryRequest = new QueryGroupsRequest(getContext());

        String accountId = null;
        UserCredential credential = ApiManager.getInstance(ctx).getCredential();
        // Without a credential the account id stays null, and the request is still sent with a
        // null owner.
        if (credential != null) {
        	accountId = credential.account.get();
        }

        Log.d(LogUtil.getTag(), "Loading groups for account: " + accountId);        
        queryRequest.groupType.set(GroupType.ACCOUNT);
        queryRequest.groupOwner.set(accountId);

        // The cache version stored under the key company_groups_query travels with the request,
        // and the same key is passed to listAll below.
        queryRequest.cachedVersion.set(CacheVersions.getCacheVersion(getContext(), clientQueryId));

        // The limit is set to 50 for each request, and count is switched on.
        queryRequest.limit.set(50);
        queryRequest.count.set(true);
        
		final List<Group> list = new LinkedList<Group>();
		ServiceError error = QueryClient.listAll(getContext(), 
				clientQueryId, 
				queryRequest,
				new QueryClient.CursorFactory<GroupInfo> () {
					@Override
					public String get(GroupInfo rr) {
						// The group id string serves as the cursor for an item, and a null item
						// gives a null cursor.
						return (rr == null) ? null : rr.getGroupId().toString();
					}
				},
				new QueryClient.QueryResponseFactory<GroupInfo>() {
					@Override
					public QueryResponse<GroupInfo> get() {
						return new QueryGroupsResponse();
					}
				},
				new QueryClient.QueryDataHandler<GroupInfo>() {
					@Override
					public void handle(List<GroupInfo> data, Long version, boolean more) {
						// One final list is captured by this handler, so pages accumulate across
						// calls until the last one.
						if (data != null) {
							// add received data to list
							for (GroupInfo entry: data) {
                                Log.d(LogUtil.getTag(), "Group name:" + entry.getGroupName());
								list.add(new Group().withInfo(entry));
							}
						}

						// On the final page the stored groups are deleted and the collected list
						// is saved in their place, so an empty result leaves the group table
						// empty.
						if (!more) {
                            Log.d(LogUtil.getTag(), "No more data. Replacing exiting. list size " + list.size());
							Groups.deleteAll(getContext());
							Groups.save(getContext(), list);
                            Log.d(LogUtil.getTag(), "Groups saved.");
						}
					}
				}
				);
		Log.d(LogUtil.getTag(), "Has result from groups query: " + error.toString());
		// Any non-OK result from listAll is reported as CLIENT_LOAD_GROUPS_FAILED, and the
		// specific error appears only in the log line above.
		if (error != ServiceError.OK) {
			return LocalError.CLIENT_LOAD_GROUPS_FAILED;
		}

        return ServiceError.OK;
    }
}
