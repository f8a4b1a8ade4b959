/*
 * Reply to GetFileStreamCodeRequest, holding the stream code that StreamFileRequest places in its
 * stream_code path segment.
 */
package com.ralvadex.ws.client.model.file;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.StringProperty;

/**
 * JSON model for returning generated stream code.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class GetFileStreamCodeResponse extends Response {
  public final StringProperty streamCode = newStringProperty("stream_code");
}
