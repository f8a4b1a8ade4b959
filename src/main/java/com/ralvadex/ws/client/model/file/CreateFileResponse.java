package com.ralvadex.ws.client.model.file;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.UuidProperty;

/**
 * JSON model for returning created file id.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CreateFileResponse extends Response {
  // Id of the created file, read from "file_id" as a UUID.
  public final UuidProperty fileId = newUuidProperty("file_id");
}
