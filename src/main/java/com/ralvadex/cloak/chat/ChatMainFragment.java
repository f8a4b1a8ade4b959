package com.ralvadex.cloak.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvadex.cloak.MainApplication;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.chat.widget.ChatActivity;
import com.ralvadex.cloak.service.ChatOperations;
import com.ralvadex.cloak.utils.BadgeUtil;
import com.ralvadex.cloak.utils.ChatConstants;
import com.ralvadex.db.query.ChatMessages;
import com.ralvadex.db.query.GroupMembers;
import com.ralvadex.db.tables.ChatMessage;
import com.ralvadex.db.tables.Group;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.enumeration.ContentType;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.ui.SwipeRefreshListFragment;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * The chat tab: the user's groups from the local user_group table, most recently active first,
 * each with its newest message and its count of unread messages. A tap opens the group's
 * conversation. The table is filled by REFRESH_CHAT, which runs on every resume and on a pull
 * down; its result arrives in onRefreshComplete through MainFragmentPagerAdapter.
 */
public class ChatMainFragment extends SwipeRefreshListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 0;

    private GroupListAdapter mAdapter;

    public ChatMainFragment() {
    }

    public static ChatMainFragment newInstance() {
        return new ChatMainFragment();
    }

    /**
     * Finds the member of a group who is not the current user, for groups named after their
     * members. A name of the form "a:b" names both users, and the part that is not the current
     * user is tried first; otherwise the first other member is returned. Null when the group has
     * no other member stored locally.
     */
    public static GroupMember getPersonalUserInfo(Context ctx, String groupId, String name) {
        if (TextUtil.isEmpty(groupId)) {
            return null;
        }
        String currentUser = UserCredential.load(ctx).user.get();
        if (!TextUtil.isEmpty(name)) {
            for (String part : name.split(":")) {
                if (!TextUtil.isEmpty(part) && !TextUtil.equal(part, currentUser, true)) {
                    GroupMember member = GroupMembers.find(ctx, groupId, part);
                    if (member != null) {
                        return member;
                    }
                }
            }
        }
        List<GroupMember> members = GroupMembers.list(ctx, groupId);
        if (members == null) {
            return null;
        }
        for (GroupMember member : members) {
            if (!TextUtil.equal(member.email.get(), currentUser, true)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows appear once onLoadFinished swaps a cursor in.
        mAdapter = new GroupListAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setColorScheme(
                R.color.color_scheme_2_1, R.color.color_scheme_2_2,
                R.color.color_scheme_2_3, R.color.color_scheme_2_4);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(LogUtil.getTag(), "onRefresh called from SwipeRefreshLayout in chat");
                initiateRefresh();
            }
        });
        setEmptyText(getString(R.string.no_chats));
        setListAdapter(mAdapter);
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        initiateRefresh();
    }

    /**
     * Asks the service for the groups, their messages and their unread counts.
     */
    public void initiateRefresh() {
        Log.i(LogUtil.getTag(), "initiateRefresh ChatMainFragment");
        RefreshChatInput input = new RefreshChatInput();
        // Forced, so the group list is queried even when it was cached a moment ago.
        input.forced.set(true);
        ChatOperations.REFRESH_CHAT.start(getContext(), input);
    }

    /**
     * Progress updates arrive here as well; only the final one reloads the list and stops the
     * spinner.
     */
    public void onRefreshComplete(Intent intent, RefreshChatOutput output) {
        Log.d(LogUtil.getTag(), "Refresh chat output in ChatMainFragment: " + output.toString());
        if (!output.completed.isTrue()) {
            return;
        }
        setRefreshing(false);
        if (!isAdded()) {
            return;
        }
        BadgeUtil.updateBadge(getContext());
        // Newest messages are read while binding, so the rows are bound again even when no group
        // changed.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the group's local row id, which ChatActivity looks the group up by.
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra(ChatConstants.EX_PERSONAL_GROUP_DB_ID, id);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Groups without any message have no last_seen and come last.
        return new CursorLoader(getActivity(), Group.URI, null, null, null,
                Group.COL_LAST_SEEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if (isAdded()) {
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Title of a group row. Personal groups of two show the other member's name, or e-mail when
     * the name is empty, as ChatActivity does for its title.
     */
    private static String getTitle(Context ctx, Group group) {
        String title = group.displayName.get();
        String groupId = group.groupId.get();
        List<GroupMember> members = GroupMembers.list(ctx, groupId);
        if (GroupType.PERSONAL == group.groupType.get() && members != null && members.size() < 3) {
            GroupMember other = getPersonalUserInfo(ctx, groupId, title);
            if (other != null) {
                title = TextUtil.isEmpty(other.name.get()) ? other.email.get() : other.name.get();
            } else if (!group.name.isEmpty()) {
                title = group.getDisplayName(ctx);
            }
        }
        return TextUtil.isEmpty(title) ? group.name.get() : title;
    }

    /**
     * One line of the newest message: its text, or the attachment's file name. Text the refresh
     * could not decrypt yet is left out.
     */
    private static String getPreview(ChatMessage msg) {
        ContentType type = msg.contentType.get();
        if (type == null || type == ContentType.TEXT) {
            return msg.contentDecrypted.isFalse() ? "" : msg.contentText.orElse("");
        }
        String fileName = msg.contentFileName.get();
        if (TextUtil.isEmpty(fileName)) {
            return "";
        }
        // File names are stored URL-encoded, as MessagesFragment shows.
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return fileName;
        }
    }

    private static class GroupListAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        private static class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView time;
            TextView lastMessage;
            TextView unread;
        }

        GroupListAdapter(Context context) {
            super(context, null, 0);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.chat_group_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = v.findViewById(R.id.group_avatar);
            holder.name = v.findViewById(R.id.group_name);
            holder.time = v.findViewById(R.id.last_message_time);
            holder.lastMessage = v.findViewById(R.id.last_message);
            holder.unread = v.findViewById(R.id.unread_count);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Group group = new Group().fromCursor(context, cursor);

            holder.name.setText(getTitle(context, group));

            // The default picture is set first, so a reused row never keeps another group's
            // avatar.
            holder.avatar.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_contact_picture_round));
            String avatar = group.avatar.get();
            if (!TextUtil.isEmpty(avatar)) {
                MainApplication app = (MainApplication) context.getApplicationContext();
                if (!app.getImgUtil().setCachedAvatarIntoImageView(context,
                        group.avatarCacheId.get(), holder.avatar)) {
                    app.getImgUtil().setAvatarStrIntoImageView(context, group.groupId.get(),
                            avatar, holder.avatar);
                }
            }

            ChatMessage last = ChatMessages.findLastSent(context, group.groupType.get(),
                    group.groupId.get());
            if (last != null) {
                String preview = getPreview(last);
                String sender = last.sender.get();
                if (!TextUtil.isEmpty(sender) && !TextUtil.isEmpty(preview)) {
                    GroupMember member = GroupMembers.find(context, group.groupId.get(), sender);
                    if (member != null && !TextUtil.isEmpty(member.name.get())) {
                        sender = member.name.get();
                    }
                    preview = sender + ": " + preview;
                }
                holder.lastMessage.setText(preview);
                holder.time.setText(last.timestamp.exists()
                        ? TextUtil.getFormattedTime(context, last.timestamp.get()) : "");
            } else {
                holder.lastMessage.setText("");
                holder.time.setText("");
            }

            long unread = group.newMsgCount.orElse(0L);
            if (unread > 0) {
                holder.unread.setText(String.valueOf(unread));
                holder.unread.setVisibility(View.VISIBLE);
            } else {
                holder.unread.setVisibility(View.GONE);
            }
        }
    }
}
