/*
 * Holds the avatar, name and email views of one company-user row and fills them from a User read
 * from the cursor's current row. An empty avatar value, or one equal to the placeholder image
 * path, shows the bundled contact picture. Any other value goes to setCachedAvatar, which does
 * nothing here, so subclasses decide how that avatar is loaded.
 */
package com.ralvadex.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvadex.common.R;
import com.ralvadex.db.tables.User;
import com.ralvadex.ui.widget.RecyclerViewCursorViewHolder;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

/**
 * A ViewHolder for binding data in the User DB
 */

public class BaseCompanyUserViewHolder extends RecyclerViewCursorViewHolder {

    private View.OnClickListener viewClickListener;

    protected ImageView avatar;
    protected TextView  displayName;
    protected TextView  email;
    private   Context ctx;
    private   Activity act;

    public BaseCompanyUserViewHolder(final Context ctx_in, final Activity act_in, View v) {
        super(v);

        ctx = ctx_in;
        act = act_in;

        avatar = v.findViewById(R.id.iv_avatar);
        displayName = v.findViewById(R.id.tv_name);
        email = v.findViewById(R.id.tv_email);

    }

    /**
     * Keeps the listener and also registers it on the given view, which need not be this holder's
     * root.
     */
    public void setViewClickListener (View.OnClickListener listener, View v) {
        viewClickListener = listener;
        v.setOnClickListener (listener);
    }

    public void bindCursor(Cursor cursor) {

        // Reads the row the cursor currently points at; the adapter moves the cursor to the bound
        // position before this runs.
        User user = (User) new User().fromCursor(ctx, cursor);

        String avatarStr = user.avatar.get();
        Log.d(LogUtil.getTag (),"avatarStr: " + avatarStr);
        // TextUtil.isEmpty is tested first, so equals runs only on a non-empty value.
        if (TextUtil.isEmpty(avatarStr) || avatarStr.equals("./images/account-outline.png"))
        {
            Drawable dr = ContextCompat.getDrawable(ctx, R.drawable.ic_contact_picture_round);
            avatar.setImageDrawable(dr);
        }
        else {
            setCachedAvatar (user, avatarStr);
        }

        displayName.setText(user.name.get());
        email.setText(user.email.get());

    }

    /**
     * The avatar string passed here is already known to be neither empty nor the placeholder path.
     */
    public void setCachedAvatar (User user, String avatarStr) {
        // Overridden by subclasses to load the avatar
    }

}
