/*
 * Refreshes group membership from the server into the local member table, either for one group
 * named in the input or for every group already stored locally. Each group is handled by
 * loadMembers, which runs a paged QueryClient.listAll under a cache key built from the group id
 * and replaces that group's stored members once the last page arrives. In the all-groups mode
 * doWork sends a status update after each group, carries on past failures and reports one generic
 * failure at the end.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.query.Groups;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.LoadGroupMembersInput;
import com.ralvadex.service.model.LoadGroupMembersOutput;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.QueryClient;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.QueryResponse;
import com.ralvadex.ws.client.model.group.member.GroupMemberInfo;
import com.ralvadex.ws.client.model.group.member.QueryGroupMembersRequest;
import com.ralvadex.ws.client.model.group.member.QueryGroupMembersResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Loads the members of one group, or of all locally stored groups.
 */
public class LoadGroupMembersProcessor extends ServiceProcessor {
    private static final String QUERY_NAME = "group_member_"; // key per group id

    public LoadGroupMembersProcessor(BaseService service) {
        super(service, LoadGroupMembersInput.class, LoadGroupMembersOutput.class);

    }

    @Override
    public ServiceError doWork(Intent origIntent, Model input, Model output) throws Exception {
        LoadGroupMembersInput in = (LoadGroupMembersInput) input;

        final LoadGroupMembersOutput out = (LoadGroupMembersOutput) output;
        // The requested id is echoed into the output in both modes, including when none was given.
        out.groupId.set(in.groupId);

        // When asUuid yields null, the all-groups path runs.
        UUID groupId = in.groupId.asUuid();
        if (groupId == null) {
            Log.d(LogUtil.getTag(), "Load members for all groups.");

            List<Group> list = Groups.list(getContext());
            // A null list is treated as a local database failure. An empty list skips the loop,
            // and OK is returned.
            if (list == null) {
                Log.w(LogUtil.getTag(), "Unable to query groups in local db.");
                return LocalError.CLIENT_EXCEPTION;
            }
            ServiceError error = ServiceError.OK;
            int progress = 0;
            // Example: with 3 stored groups maxProgress is 4, and progress reaches only 3 after
            // the loop, so these updates never report the maximum.
            int maxProgress = list.size() + 1;
            for (Group entry : list) {
                ServiceError result = loadMembers(entry.groupId.get());
                progress++;
                if (result == ServiceError.OK) {
                    sendStatusUpdate(result, maxProgress, progress, "Group member updated: " + entry.groupId.get());
                } else {
                    // The error passed is this group's own failure.
                    sendStatusUpdate(result, maxProgress, progress, result.getMessage());
                    // Only the first failure is remembered, yet the remaining groups still load.
                    // Any failure is returned as CLIENT_LOAD_GROUP_MEMBERS_FAILED, not as the
                    // remembered error.
                    if (error == ServiceError.OK) {
                        error = result;
                    }
                }
            }
            if (error != ServiceError.OK) {
                return LocalError.CLIENT_LOAD_GROUP_MEMBERS_FAILED;
            }

            return ServiceError.OK;
        } else {
            Log.d(LogUtil.getTag(), "Load members for group: " + groupId);
            // In this mode the error from loadMembers is returned as it is, and no progress update
            // is sent.
            return loadMembers(groupId.toString());
        }

    }

    private ServiceError loadMembers(final String groupId) {
        // For group id G the key is "group_member_" followed by G, so each group keeps its own
        // cache version and query state.
        final String clientQueryId = QUERY_NAME + groupId;
        QueryGroupMembersRequest membersRequest = new QueryGroupMembersRequest(getContext());
        membersRequest.groupId.set(groupId);
		
		final List<GroupMember> list = new LinkedList<GroupMember>();
		ServiceError error = QueryClient.listAll(getContext(), 
				clientQueryId, 
				membersRequest,
				new QueryClient.CursorFactory<GroupMemberInfo> () {
					@Override
					public String get(GroupMemberInfo rr) {
						// A member's email serves as the cursor, and a null item yields null.
						return (rr == null) ? null : rr.getEmail();
					}
				},
				new QueryClient.QueryResponseFactory<GroupMemberInfo>() {
					@Override
					public QueryResponse<GroupMemberInfo> get() {
						return new QueryGroupMembersResponse();
					}
				},
				new QueryClient.QueryDataHandler<GroupMemberInfo>() {
					@Override
					public void handle(List<GroupMemberInfo> data, Long version, boolean more) {
						if (data != null) {
							// add received data to list
							for (GroupMemberInfo entry: data) {
								list.add(new GroupMember().withInfo(entry));
							}
						}

						// On the last page only this group's rows are deleted before the save, so
						// other groups' members stay untouched.
						if (!more) {
							Log.d(LogUtil.getTag(), "No more data. Replacing exiting. " +
									"List size:" + list.size());
							GroupMembers.delete(getContext(), groupId);
							GroupMembers.save(getContext(), list);
                            Log.d(LogUtil.getTag(), "Group member saved.");
						}
					}
				}
				);

		Log.d(LogUtil.getTag(), "Has result from member query: " + error.toString());
		return error; 
    }
}
