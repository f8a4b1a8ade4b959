/*
 * Reads a single UserInfo from the reply's "profile" key into the field user.
 */
package com.ralvadex.ws.client.model.user;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

public class GetUserInfoResponse extends Response {
    public final Property<UserInfo> user = newProperty("profile", UserInfo.class);
}
