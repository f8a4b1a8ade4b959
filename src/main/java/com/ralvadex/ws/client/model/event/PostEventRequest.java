/*
 * Session-authenticated POST to /events carrying a list of ClientEventInfo objects;
 * PostEventResponse models the reply.
 */
package com.ralvadex.ws.client.model.event;

import android.content.Context;

import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Property;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * A collection of events to send to the server.
 */
@Authentication(Authentication.Type.SESSION)
@ServiceEndpoint(method = "POST", path = "/events")
@SuppressWarnings({"WeakerAccess", "unused"})
public class PostEventRequest extends Request {

  // The anonymous TypeReference keeps the generic List<ClientEventInfo> type for Jackson, which a
  // plain Class object would lose to erasure.
  public final Property<List<ClientEventInfo>> events = newProperty("events",
      new TypeReference<List<ClientEventInfo>>() {});

  public PostEventRequest(Context context) {
    super(context);
  }
}
