/*
 * Session-authenticated GET on /files listing a user's files over the range inherited from
 * RangeQueryRequest.
 */
package com.ralvadex.ws.client.model.file;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.RangeQueryRequest;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

/**
 * JSON model for request to get files list for user.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files")
@SuppressWarnings({"WeakerAccess", "unused"})
public class QueryFilesRequest extends RangeQueryRequest {
  // Required owner email, lower-cased and trimmed before the email check.
  public final StringProperty fileUser = newStringProperty("file_user")
      .lower()
      .trim()
      .required()
      .with(Validators.email(ServiceError.INVALID_FILE_OWNER));

  public QueryFilesRequest(Context context) {
    super(context);
    // Cursor and bound are file ids here, so both inherited properties get a time-based UUID check
    // reporting INVALID_FILE_ID, added after super() has built them.
    cursor.with(Validators.timeuuid(ServiceError.INVALID_FILE_ID));
    bound.with(Validators.timeuuid(ServiceError.INVALID_FILE_ID));
  }
}
