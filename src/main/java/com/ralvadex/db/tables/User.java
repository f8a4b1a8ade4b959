/*
 * Maps one company_user row onto DbModel properties, with the email as its query key. withInfo
 * copies every field from a UserInfo. It also derives avatarCacheId from the email and avatar
 * through ImageUtil, so that id is recomputed each time info is applied rather than taken from the
 * service. The info constructor applies the info first and calls init afterwards.
 */
package com.ralvadex.db.tables;

import android.net.Uri;

import com.ralvadex.db.BaseProvider;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.user.UserInfo;

/**
 * Model for {@code company_user} table.
 */
public class User extends DbModel {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "company_user";

    public static final String COL_ACCOUNT_ROLE = "account_role";
    public static final String COL_USER_STATUS = "user_status";
    public static final String COL_EMAIL = "email";
    public static final String COL_NAME = "name";
    public static final String COL_AVATAR = "avatar";
    public static final String COL_AVATAR_CACHE_ID = "avatar_cache_id";
    public static final String COL_ACCOUNT = "account";
    public static final String COL_LAST_MODIFIED_BY = "last_modified_by";
    public static final String COL_LAST_MODIFIED_AT = "last_modified_at";
    public static final String COL_PASSWORD_EXPIRES_AT = "password_expires_at";

    public static final Uri URI = BaseProvider.getUri(TABLE_NAME);

    @QueryKey(0)
    public final StringProperty email = (StringProperty) newStringProperty(COL_EMAIL).required();
    public final StringProperty name = newStringProperty(COL_NAME).trim();
    public final StringProperty account = newStringProperty(COL_ACCOUNT);
    public final StringProperty avatar = newStringProperty(COL_AVATAR);
    public final StringProperty avatarCacheId = newStringProperty(COL_AVATAR_CACHE_ID);
    public final StringProperty accountRole = newStringProperty(COL_ACCOUNT_ROLE);
    public final StringProperty userStatus = newStringProperty(COL_USER_STATUS);
    public final StringProperty lastModifiedBy = newStringProperty(COL_LAST_MODIFIED_BY);
    public final TimestampProperty lastModifiedAt = newTimestampProperty(COL_LAST_MODIFIED_AT);
    public final TimestampProperty passwordExpiresAt = newTimestampProperty(COL_PASSWORD_EXPIRES_AT);

    public User() {
        init();
    }

    /**
     * A null info copies nothing, because withInfo returns early.
     */
    public User(UserInfo info) {
        withInfo(info);
        init();
    }

    /**
     * A null info returns this unchanged. Otherwise each getter's result is passed straight to
     * set, with no merge against values already held.
     */
    public User withInfo(UserInfo info) {
        if (info == null) {
            return this;
        }
        email.set(info.getEmail());
        name.set(info.getName());
        account.set(info.getAccount());
        accountRole.set(info.getAccountRole());
        lastModifiedAt.set(info.getLastModifiedAt());
        lastModifiedBy.set(info.getLastModifiedBy());
        userStatus.set(info.getUserStatus());
        avatar.set(info.getAvatar());
        // The cache id is recomputed from both the email and the avatar on every call, so a change
        // to either one flows into it.
        avatarCacheId.set(ImageUtil.getAvatarCacheId(info.getEmail(), info.getAvatar()));
        passwordExpiresAt.set(info.getPasswordExpiresAt());
        return this;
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
