/*
 * Base for requests on one group: it supplies session authentication and a required group_id that
 * must be a timeuuid, failing as INVALID_GROUP_ID. It declares no endpoint, so each subclass
 * supplies its own.
 */
package com.ralvadex.ws.client.model.group;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * 
 * SingleGroupRequestBase
 */

@Authentication(Authentication.Type.SESSION)
public class SingleGroupRequestBase extends Request{
	
	 public final UuidProperty 
	 groupId = (UuidProperty) newUuidProperty("group_id").required().with(Validators.timeuuid(ServiceError.INVALID_GROUP_ID));
	 
	 public SingleGroupRequestBase(Context context) {
		super(context);
	}
	
}
