/*
 * Output echoing an optional group id, checked by the same time-UUID validator that reports
 * CLIENT_INVALID_INPUT.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

public class LoadGroupMembersOutput extends CompositeOutput {
  public final UuidProperty groupId = this.<UuidProperty>newUuidProperty("group_id").optional()
    .with(Validators.timeuuid(LocalError.CLIENT_INVALID_INPUT));
}
