/*
 * Lists the messages of one chat group through GET /chat/{group_id}, adding a required group_id
 * that must be a time-based UUID to the range query fields. It extends RangeQueryRequest rather
 * than ChatRequestBase, so group_id is declared again here.
 */
package com.ralvadex.ws.client.model.chat;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/chat/{group_id}")
public class QueryChatMessageRequest extends RangeQueryRequest {
	public final UuidProperty groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));

	public QueryChatMessageRequest(Context context) {
		super(context);
	}

}
