/*
 * Output holding the fetched ResourceKey table row object.
 */
package com.ralvadex.service.model;

import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.ws.client.model.property.Property;

public class GetResourceKeyOutput extends CompositeOutput {
  public final Property<ResourceKey> key = newProperty("key", ResourceKey.class);
}
