package com.ralvadex.ws.client.model.user.admin;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

/**
 * Response to get user profile information.
 *
 */
public class GetUserProfileResponse extends Response {

    /**
     * User profile information.
     */
    public final Property<UserProfileInfo> profile = newProperty("profile", UserProfileInfo.class);

}
