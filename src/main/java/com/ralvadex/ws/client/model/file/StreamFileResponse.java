package com.ralvadex.ws.client.model.file;

import com.ralvadex.ws.client.model.common.Response;
import com.ralvadex.ws.client.model.property.Property;

import javax.ws.rs.core.StreamingOutput;

/**
 * JSON model for response with file content stream.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class StreamFileResponse extends Response {
  // The body is a StreamingOutput, not parsed JSON, so file content is written as a stream.
  public final Property<StreamingOutput> stream = newProperty("stream", StreamingOutput.class);
}
