package com.ralvadex.ws.client.model.file;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Base64Property;

/**
 * JSON model for response with file content stream.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class StreamFileResponse extends Response {
  // The body is the file content, not JSON: ApiClient keeps it here, and the result broadcast
  // carries it as Base64.
  public final Base64Property stream = newBase64Property("stream");
}
