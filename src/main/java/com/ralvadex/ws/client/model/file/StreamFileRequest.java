/*
 * GET whose path carries the file id, stream code, file name and protection flag, each filled from
 * a property of the same name. Unlike its session-authenticated base class, it is marked
 * Authentication.Type.NONE.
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
 * JSON model for requesting file stream.
 */
@Authentication(Authentication.Type.NONE) @ServiceEndpoint(
    method = "GET",
    path = "/files/{file_id}/stream/{stream_code}/{file_name}/{resource_key_protected}") @SuppressWarnings({
    "WeakerAccess",
    "unused"})
public class StreamFileRequest extends SingleFileRequestBase {
  // Each path segment maps to a required property; stream_code and file_name are checked by
  // Validators.string.
  public final StringProperty streamCode = newStringProperty("stream_code").required().with(Validators.string(
      ServiceError.INVALID_ACCESS_CODE));
  public final StringProperty fileName = newStringProperty("file_name").required().with(Validators.string(
      ServiceError.INVALID_FILE_NAME));
  // Same key as the flag sent in GetFileStreamCodeRequest; here it fills the last path segment.
  public final BooleanProperty resourceKeyProtected = newBooleanProperty("resource_key_protected").required();

  public StreamFileRequest(@NotNull Context context) {
    super(context);
  }
}
