/*
 * Adds a trimmed bound field to the paging query. Its validate rejects a cursor given without a
 * bound, throwing INVALID_REQUEST.
 */
package com.ralvadex.ws.client.model.common;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.property.StringProperty;

@Authentication(Authentication.Type.SESSION)
public class RangeQueryRequest extends QueryRequest {
	public final StringProperty bound = newStringProperty("bound").trim();

	public RangeQueryRequest(Context context) {
		super(context);
	}

	@Override
	public void validate() {
		super.validate();
		// The inherited checks run first. After that, a cursor alone fails, while a bound alone,
		// both together, or neither all pass.
		if (!bound.exists() && cursor.exists()) {
			Log.w(LogUtil.getTag(), "Cursor cannot be set without bound in range query.");
			throwError(ServiceError.INVALID_REQUEST);
		}
	}
}
