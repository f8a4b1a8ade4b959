package com.ralvadex.ws.client.model.event;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * A class define JSON model for loading requested account events.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class QueryEventsResponse extends QueryResponse<EventInfo> {

  // The anonymous TypeReference carries List<EventInfo> past erasure so result items are read as
  // EventInfo.
  public QueryEventsResponse() {
    super(new TypeReference<List<EventInfo>>() {});
  }
}
