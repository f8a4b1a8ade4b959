/*
 * Maps one row of the user_group table to typed properties, each marked required or optional and
 * some trimmed or lowercased as they are built, and fills them from the GroupInfo web-service
 * model. Both constructors end with init(). The GroupInfo constructor calls withInfo first, which
 * works because the field initializers have already created every property. withInfo also derives
 * values that no server field supplies: it resets the new-message count, copies the name into
 * displayName and computes an avatar cache id. getDisplayName turns a two-part name into the other
 * participant's user name.
 */
package com.ralvadex.db.tables;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.enumeration.GroupType;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.group.GroupInfo;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * 
 * Stores a group in the UserGroup database
 *
 */
public class Group extends DbModel {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "user_group";
    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    public static final String COL_GROUP_ID = "group_id";
	public static final String COL_GROUP_TYPE = "group_type";
    public static final String COL_OWNER = "owner";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_PARENT_GROUP_ID = "parent_group_id";
	public static final String COL_PARENT_GROUP_NAME = "parent_group_name";
	public static final String COL_SUB_GROUPS = "subgroups";
	public static final String COL_NAME = "name";
	public static final String COL_AVATAR = "avatar";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_CREATED_BY = "created_by";
    public static final String COL_LAST_MODIFIED_AT = "last_modified_at";
    public static final String COL_LAST_MODIFIED_BY = "last_modified_by";
    public static final String COL_ROLE = "role";
    public static final String COL_LAST_SEEN = "last_seen";
    
    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_NEW_MSG_COUNT = "new_msg_count";

	// Column to store the group avatar cache reference
	public static final String COL_AVATAR_CACHE_ID = "avatar_cache_id";
    
    @QueryKey(0)
	public final UuidProperty groupId = (UuidProperty)newUuidProperty(COL_GROUP_ID).required();
	
	public final Property<GroupType> groupType = newProperty(COL_GROUP_TYPE, GroupType.class).required();
	public final StringProperty owner = (StringProperty)newStringProperty(COL_OWNER).trim().lower().required();
	public final StringProperty description = (StringProperty)newStringProperty(COL_DESCRIPTION).trim().optional();
	public final UuidProperty parentGroupId = (UuidProperty)newUuidProperty(COL_PARENT_GROUP_ID).optional();
    public final StringProperty parentGroupName = (StringProperty)newStringProperty(COL_PARENT_GROUP_NAME).trim().optional();
    public final StringMapProperty subGroups = (StringMapProperty)newStringMapProperty(COL_SUB_GROUPS).optional();
    public final StringProperty name = (StringProperty)newStringProperty(COL_NAME).trim().optional();
    public final StringProperty avatar = (StringProperty)newStringProperty(COL_AVATAR).optional();
    public final TimestampProperty createdAt = (TimestampProperty)newTimestampProperty(COL_CREATED_AT).required();
    public final StringProperty createdBy = (StringProperty)newStringProperty(COL_CREATED_BY).required();
    public final TimestampProperty lastModifiedAt = (TimestampProperty)newTimestampProperty(COL_LAST_MODIFIED_AT).required();
    public final StringProperty lastModifiedBy = (StringProperty)newStringProperty(COL_LAST_MODIFIED_BY).required();
    public final StringProperty role = (StringProperty)newStringProperty(COL_ROLE).trim().optional();
    public final TimestampProperty lastSeen = (TimestampProperty)newTimestampProperty(COL_LAST_SEEN).optional();
    public final StringProperty displayName = (StringProperty)newStringProperty(COL_DISPLAY_NAME).optional();
    public final LongProperty newMsgCount = (LongProperty)newLongProperty(COL_NEW_MSG_COUNT).optional();

    public final StringProperty avatarCacheId = (StringProperty)newStringProperty(COL_AVATAR_CACHE_ID).optional();

    public Group() {
    	super();
        init();
    }

    /**
     * Fills from info before init(), with Java's implicit super() call running first. A null info
     * means only init() runs.
     */
    public Group(final GroupInfo info) {
    	withInfo(info);
    	init();
    }

	/**
	 * Gets a display name from the provided group name.
	 * 
	 * @param context        Current application context
	 * @return               Name to display for this group
	 */
	public String getDisplayName(Context context) {
		// A name like "x:y" is treated as two user names: a current user of y shows x, and any
		// other user shows y. With any other part count the whole name is returned. Trailing empty
		// parts are dropped by split, so "x:" has one part and comes back whole.
		final String[] userNames = name.toString().split(":");
		if (userNames.length == 2) {
			// Show the name that is not the current user's
			return ApiManager.getInstance(context).getCredential().user.equals(userNames[1]) ? userNames[0] : userNames[1];
		} else {
			return name.toString();
		}
	}

	@Override
	protected void init() {
		super.init();
	}
	
	public Group withInfo(final GroupInfo info) {
		if (info == null) {
			return this;
		}

		Log.d(LogUtil.getTag(), "Info GroupType: " + info.getGroupType());
		// This is set first, so a null or unknown type text makes GroupType.valueOf throw before
		// any other field changes.
		groupType.set(GroupType.valueOf(info.getGroupType()));
		Log.d(LogUtil.getTag(), "GroupType: " + groupType.get());
		groupId.set(info.getGroupId());
		owner.set(info.getGroupOwner());
		role.set(info.getRole());
		name.set(info.getGroupName());
		avatar.set(info.getAvatar());
		parentGroupId.set(info.getParentGroupId());
		parentGroupName.set(info.getParentGroupName());
		subGroups.set(info.getSubGroups());
		createdAt.set(info.getCreatedAt());
		createdBy.set(info.getCreatedBy());
		lastModifiedAt.set(info.getLastModifiedAt());
		lastModifiedBy.set(info.getLastModifiedBy());
		// Each refresh from the server resets the unread count to zero and drops any count kept
		// locally.
		newMsgCount.set(0L);
		// This passes the name property itself rather than its string value.
		displayName.set(name);
		// info.getGroupId() must be non-null or toString throws. The cache id is derived from the
		// group id and the avatar.
		avatarCacheId.set(ImageUtil.getAvatarCacheId(info.getGroupId().toString(), info.getAvatar()));

		return this;
	}

	@Override
	public String getDefaultSortOrder() {
		// Sorts by lastSeen, newest first, with lastSeen.name() supplying the column.
		return lastSeen.name()+" desc";
	}

	@Override
	public Uri getUri() {
		return URI;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
