package com.ralvadex.cloak.chat.widget;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.utils.ChatConstants;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of one group, as stored locally in group_member, with avatar, name and
 * e-mail. The group id comes in the arguments under "ex_group_id".
 */
public class MembersListFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.no_group_members));

        Bundle args = getArguments();
        String groupId = args == null ? null : args.getString(ChatConstants.EX_ARGUMENT_GROUP_ID);
        List<GroupMember> members = null;
        if (TextUtil.isEmpty(groupId)) {
            Log.w(LogUtil.getTag(), "No group id given to MembersListFragment.");
        } else {
            members = GroupMembers.list(getActivity(), groupId);
        }
        // A failed query gives null, which shows as an empty list.
        if (members == null) {
            members = new ArrayList<>();
        }
        Log.d(LogUtil.getTag(), "Group " + groupId + " has members: " + members.size());
        // The adapter loads avatars through the activity's application, so it gets the activity.
        setListAdapter(new MemberListAdapter(getActivity(), members));
    }
}
