/*
 * Jackson model for one client-side account event: a name plus a map of string payload values,
 * built through Model's property factories and read back through the nested deserializer that the
 * class annotation binds.
 */
package com.ralvadex.ws.client.model.event;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A class define JSON model with information about account event.
 */
@JsonDeserialize(using = ClientEventInfo.Deserializer.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class ClientEventInfo extends Model {
  public final StringProperty eventName = newStringProperty("event_name");
  public final StringMapProperty payload = newStringMapProperty("payload");

  // Passes the model class to BundleDeserializer so Jackson can build ClientEventInfo instances.
  public static class Deserializer extends JsonUtil.BundleDeserializer<ClientEventInfo> {
    public Deserializer() {
      super(ClientEventInfo.class);
    }
  }
}
