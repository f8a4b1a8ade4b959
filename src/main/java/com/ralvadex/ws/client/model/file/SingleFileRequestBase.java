/*
 * Session-authenticated base for requests that target one file, supplying a required file_id
 * property to its subclasses; it declares no endpoint of its own.
 */
package com.ralvadex.ws.client.model.file;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(Authentication.Type.SESSION)
@SuppressWarnings({"WeakerAccess", "unused"})
public class SingleFileRequestBase extends Request {

  // Required UUID, also checked with Validators.string under INVALID_FILE_ID.
  public final UuidProperty fileId = newUuidProperty("file_id").required()
      .with(Validators.string(ServiceError.INVALID_FILE_ID));

  public SingleFileRequestBase(Context context) {
    super(context);
  }
}
