/*
 * Holds the views of one company group row and fills them from a cursor row. The current row is
 * turned into a Group, and its avatar, display name, type and id are shown. Loading an avatar from
 * a URL is left to subclasses, through setCachedAvatar.
 */
package com.ralvadex.ui.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvadex.common.R;
import com.ralvadex.db.tables.Group;
import com.ralvadex.ui.widget.RecyclerViewCursorViewHolder;
import com.ralvadex.util.TextUtil;

import java.util.Locale;

public class BaseCompanyGroupViewHolder extends RecyclerViewCursorViewHolder {

	private Context ctx;
	protected ImageView avatar;
	protected TextView displayName;
	protected TextView groupType;
	protected TextView groupId;

	private View.OnClickListener viewClickListener;

	public BaseCompanyGroupViewHolder(final Context context, View convertView) {
		super(convertView);
		this.ctx = context;
		this.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		this.displayName = (TextView) convertView.findViewById(R.id.tv_name);
		this.groupType = (TextView) convertView.findViewById(R.id.tv_groupType);
		this.groupId = (TextView) convertView.findViewById(R.id.tv_groupId);
	}

	/**
	 * The listener is stored and attached to the given row view, which the caller chooses.
	 */
	public void setViewClickListener(View.OnClickListener listener, View rowView) {
		this.viewClickListener = listener;
		rowView.setOnClickListener(this.viewClickListener);
	}

	@Override
	public void bindCursor(Cursor curUserGroup) {
		// Reads the row the cursor is currently on, so the adapter must position the cursor before
		// calling this.
		Group group = (Group) new Group().fromCursor(this.ctx, curUserGroup);

		String photoUrl = group.avatar.get();

		// Only an empty avatar URL gets the placeholder. Otherwise the image is left entirely to
		// setCachedAvatar, which does nothing in this class.
		if (! TextUtil.isEmpty(photoUrl)) {
			setCachedAvatar(group, photoUrl);
		}
		else {
			Drawable placeHolderDrawable = ContextCompat.getDrawable(this.ctx,
					R.drawable.ic_contact_picture_round);
			this.avatar.setImageDrawable(placeHolderDrawable);
		}

		this.displayName.setText(group.displayName.get());
		this.groupType.setText(group.groupType.get().toString());
		// The %d format needs an integer id. It uses the device's default locale, so the digits
		// follow that locale.
		this.groupId.setText(String.format(Locale.getDefault(), "%d", group.id.get()));
	}

	/**
	 * A subclass that overrides this must set the avatar image itself; the placeholder is applied
	 * only when the URL is empty.
	 */
	public void setCachedAvatar(Group group, String photoUrl) {
		// implement in subclass
	}

}
