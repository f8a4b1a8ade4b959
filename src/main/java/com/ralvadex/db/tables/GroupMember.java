/*
 * Maps one row of the group_member table, a member of one group, to typed properties and fills
 * them from the GroupMemberInfo web-service model. Every property is created in the constructor
 * before init(), with groupId and email as query keys 0 and 1. withInfo copies the server fields
 * and derives avatarCacheId from the member's email and avatar, where Group uses the group id
 * instead.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.ws.client.model.group.member.GroupMemberInfo;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * 
 * Stores a group member in the UserGroup database
 *
 */
public class GroupMember extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "group_member";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_GROUP_NAME = "group_name";
	public static final String COL_ROLE = "role";
	public static final String COL_EMAIL = "email";
	public static final String COL_NAME = "name";
	public static final String COL_AVATAR = "avatar";
	public static final String COL_LAST_MODIFIED_AT = "last_modified_at";
	public static final String COL_LAST_MODIFIED_BY = "last_modified_by";
	
	// Column to store the member avatar cache reference
	public static final String COL_AVATAR_CACHE_ID = "avatar_cache_id";

    @QueryKey(0)
	public final UuidProperty groupId;
	public final StringProperty groupName;

    @QueryKey(1)
	public final StringProperty email;
	public final StringProperty role;
	public final StringProperty name;
	public final StringProperty avatar;
	public final StringProperty lastModifiedBy;
	public final TimestampProperty lastModifiedAt;

	/**
	 * This is the only property marked optional in this table.
	 */
	public final StringProperty avatarCacheId;

    public GroupMember() {
    	super();
        groupId = newUuidProperty(COL_GROUP_ID);
        groupName = newStringProperty(COL_GROUP_NAME);
        email = newStringProperty(COL_EMAIL);
        role = newStringProperty(COL_ROLE);
        name = newStringProperty(COL_NAME);
        avatar = newStringProperty(COL_AVATAR);
        lastModifiedBy = newStringProperty(COL_LAST_MODIFIED_BY);
        lastModifiedAt = newTimestampProperty(COL_LAST_MODIFIED_AT);
		avatarCacheId = (StringProperty)newStringProperty(COL_AVATAR_CACHE_ID).optional();
        init();
    }

	/**
	 * Returns this for chaining, and a null info changes nothing.
	 */
	public GroupMember withInfo(final GroupMemberInfo info) {
		if (info == null) {
			return this;
		}

		groupId.set(info.getGroupId());
		groupName.set(info.getGroupName());
		email.set(info.getEmail());
		role.set(info.getRole());
		name.set(info.getName());
		avatar.set(info.getAvatar());
		lastModifiedAt.set(info.getLastModifiedAt());
		lastModifiedBy.set(info.getLastModifiedBy());
		// The cache id is keyed on email, not on groupId, so it does not depend on which group the
		// member row belongs to.
		avatarCacheId.set(ImageUtil.getAvatarCacheId(info.getEmail(), info.getAvatar()));

		return this;
	}

	@Override
	public Uri getUri() {
		return URI;
	}

	@Override
	public String getDefaultSortOrder() {
		// Most recently modified members first.
		return COL_LAST_MODIFIED_AT+" desc";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
