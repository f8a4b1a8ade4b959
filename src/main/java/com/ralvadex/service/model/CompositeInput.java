/*
 * Base type for every composite input; subclasses inherit one optional long delay property.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.LongProperty;

public class CompositeInput extends Model {
  /**
   * Time to delay processing this composite
   */
  public final LongProperty delay = this.<LongProperty>newLongProperty("delay").optional();
}
