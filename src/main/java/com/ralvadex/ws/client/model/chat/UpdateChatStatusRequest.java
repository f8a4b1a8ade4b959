/*
 * Updates a chat group's status with PUT /chat/{group_id}/status. It carries an optional set of
 * read message ids and an optional user status, which is trimmed.
 */
package com.ralvadex.ws.client.model.chat;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "PUT", path = "/chat/{group_id}/status")
public class UpdateChatStatusRequest extends ChatRequestBase {
	public final StringSetProperty readMsgIds = (StringSetProperty) newStringSetProperty("read_msg_ids").optional();
	public final StringProperty userStatus = (StringProperty) newStringProperty("user_status").trim().optional();

	public UpdateChatStatusRequest(Context context) {
		super(context);
	}

	@Override
	public void validate() throws ServiceException {
		super.validate();
		// Each field is optional on its own, but once the inherited checks pass, a request with
		// neither is rejected with INVALID_REQUEST. Either field alone is enough.
		if (!readMsgIds.exists() && !userStatus.exists()) throwError(ServiceError.INVALID_REQUEST);
	}
}
