/*
 * Input naming a resource by its ResourceType and its id string, for fetching that resource's key.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

public class GetResourceKeyInput extends CompositeInput {
  public final Property<ResourceType> resourceType = newProperty("resource_type", ResourceType.class);
  public final StringProperty resourceId = newStringProperty("resource_id");
}
