/*
 * Session-authenticated GET on /files/{file_id}/code asking for a stream code for one file, with a
 * required flag telling whether the resource key is protected.
 */
package com.ralvadex.ws.client.model.file;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

import javax.validation.constraints.NotNull;

/**
 * JSON model for to request stream code for the file.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "GET", path = "/files/{file_id}/code")
@SuppressWarnings({"WeakerAccess", "unused"})
public class GetFileStreamCodeRequest extends SingleFileRequestBase {

  // Redeclares file_id as a string checked as a time-based UUID; code using this class's type
  // reaches this field instead of the inherited UuidProperty.
  public final StringProperty fileId = newStringProperty("file_id").required().with(Validators.timeuuid(ServiceError.INVALID_FILE_ID));
  public final BooleanProperty resourceKeyProtected = newBooleanProperty("resource_key_protected").required();

  public GetFileStreamCodeRequest(@NotNull Context context) {
    super(context);
  }
}
