/*
 * Base for chat requests that need a session and a group. Every subclass inherits a required
 * group_id property that must pass the time-based UUID validator, which reports INVALID_GROUP_ID
 * when it fails.
 */
package com.ralvadex.ws.client.model.chat;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
public class ChatRequestBase extends Request {
	public final UuidProperty groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));

	public ChatRequestBase(Context context) {
		super(context);
	}
}
