/*
 * Input for refreshing chat, with an optional GroupType and an optional time-UUID group id, both
 * reporting CLIENT_INVALID_INPUT when invalid.
 */
package com.ralvadex.service.model;

import com.ralvadex.enumeration.GroupType;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

public class RefreshChatInput extends CompositeInput {
  public final Property<GroupType> groupType = newProperty("group_type", GroupType.class).optional()
    .with(Validators.object(GroupType.class, LocalError.CLIENT_INVALID_INPUT));
  public final UuidProperty groupId = this.<UuidProperty>newUuidProperty("group_id").optional()
    .with(Validators.timeuuid(LocalError.CLIENT_INVALID_INPUT));
  /**
   * The one field here with no optional() call and no validator.
   */
  public final BooleanProperty forced = newBooleanProperty("forced");
}
