/*
 * Read-side model of a user profile, used as the item type of QueryUserResponse. It covers account
 * and role, email state, password state, the failed-login count, contact and location details,
 * status, last-modified audit data and two string maps. Unlike the request classes, no property
 * has a required, optional or validator marker. The nested Deserializer binds
 * JsonUtil.BundleDeserializer to this class.
 */
package com.ralvadex.ws.client.model.user;

import com.ralvadex.enumeration.UserAccountRole;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class UserProfileInfo extends Model {
    /**
     * Concrete subclass with a public no-arg constructor, so it can be created from its class
     * alone; it passes UserProfileInfo.class, so the generic base knows its target type.
     */
    public static class Deserializer extends JsonUtil.BundleDeserializer<UserProfileInfo> {
        public Deserializer() {
            super(UserProfileInfo.class);
        }
    }

    public final StringProperty account = newStringProperty("account");
    public final Property<UserAccountRole> accountRole = newProperty("account_role", UserAccountRole.class);

    public final StringProperty email = newStringProperty("email");
    public final BooleanProperty emailVerified = newBooleanProperty("email_verified");
    /**
     * Timestamps use TimestampProperty and the failed-login count uses IntegerProperty, so these
     * values are typed rather than raw strings.
     */
    public final TimestampProperty passwordExpiresAt = newTimestampProperty("password_expires_at");
    public final IntegerProperty failedLogin = newIntegerProperty("failed_login");
    public final StringProperty name = newStringProperty("name");
    public final StringProperty phone = newStringProperty("phone");
    public final StringProperty address = newStringProperty("address");
    public final StringProperty postalCode = newStringProperty("postal_code");
    public final StringProperty avatar = newStringProperty("avatar");
    public final BooleanProperty passwordResetRequired = newBooleanProperty("password_reset_required");
    public final StringProperty userStatus = newStringProperty("user_status");
    public final StringProperty lastModifiedBy = newStringProperty("last_modified_by");
    public final TimestampProperty lastModifiedAt = newTimestampProperty("last_modified_at");
    public final StringProperty country = newStringProperty("country");
    public final StringProperty gender = newStringProperty("gender");
    public final StringProperty keystore = newStringProperty("keystore");
    public final StringMapProperty custom = newStringMapProperty("custom");
    public final StringMapProperty test = newStringMapProperty("test");
}
