/*
 * Common paging fields for list queries that need a session: a count flag, a cursor, a limit
 * checked by the limit validator with INVALID_LIMIT, and cached_version. None of these fields is
 * marked required, and subclasses add their own endpoint and filters on top.
 */
package com.ralvadex.ws.client.model.common;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
public class QueryRequest extends Request {
	public final BooleanProperty count = newBooleanProperty("count");

	public final StringProperty cursor = newStringProperty("cursor");

	public final IntegerProperty limit = (IntegerProperty) newIntegerProperty("limit").with(Validators.limit(ServiceError.INVALID_LIMIT));
	
	public final LongProperty cachedVersion = newLongProperty("cached_version");

	public QueryRequest(Context context) {
		super(context);
	}
}
