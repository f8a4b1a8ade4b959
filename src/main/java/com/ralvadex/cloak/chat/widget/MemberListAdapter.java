/*
 * Shows group members in a list, one member_list_item row per GroupMember, with avatar, name and
 * email. getView reuses a recycled row when given one, but looks up its views again each time.
 * Each avatar is first tried from the image cache and decoded from the member's base64 string only
 * on a miss; a member with no avatar gets the default contact picture.
 */
package com.ralvadex.cloak.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvadex.cloak.MainApplication;
import com.ralvadex.cloak.R;
import com.ralvadex.db.tables.GroupMember;
import com.ralvadex.util.TextUtil;

import java.util.List;

public class MemberListAdapter extends ArrayAdapter<GroupMember> {
    /**
     * Must be an Activity, because setCachedAvatar casts it to reach the application.
     */
    private Context context;

    private class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView email;
    }

    public MemberListAdapter(Context context, List<GroupMember> memberList) {
        super(context, R.layout.member_list_item, memberList);
        this.context = context;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final ViewHolder holder;

        GroupMember member = getItem(pos);

        LayoutInflater vi = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            // With a null root, the layout parameters from the row's XML are not applied by the
            // parent.
            view = vi.inflate(R.layout.member_list_item, null);
        }

        // A new holder is built for every row, recycled or not, so the tag is overwritten each
        // time.
        holder = new ViewHolder();
        holder.avatar = (ImageView)  view.findViewById(R.id.iv_avatar);
        holder.name = (TextView) view.findViewById(R.id.tv_full_name);
        holder.email = (TextView) view.findViewById(R.id.tv_email);

        view.setTag(holder);

        String avatar = member.avatar.get();
        if(!TextUtil.isEmpty(avatar)) {
            setCachedAvatar(member, avatar, holder.avatar);
        } else {
            // No avatar set, show the default contact picture
            Drawable default_avatar =
                    ContextCompat.getDrawable(context, R.drawable.ic_contact_picture_round);
            holder.avatar.setImageDrawable(default_avatar);
        }

        holder.name.setText(member.name.get());
        holder.email.setText(member.email.get());

        return view;
    }

    public void setCachedAvatar(GroupMember gm, String base64_avatar, ImageView avatar_view) {
        MainApplication app = (MainApplication)((Activity)context).getApplication();
        // Falls back to decoding the base64 string only when the cache lookup by avatarCacheId
        // reports a miss.
        if (!app.getImgUtil().setCachedAvatarIntoImageView(context, gm.avatarCacheId.get(), avatar_view)) {
            app.getImgUtil().setAvatarStrIntoImageView(context, gm.email.get(), base64_avatar, avatar_view);
        }
    }
}
