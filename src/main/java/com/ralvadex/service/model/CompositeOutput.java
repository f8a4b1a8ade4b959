/*
 * Base type for every composite output. It carries flags for whether the work completed and
 * succeeded, progress and total counts as longs, and a progress message, all inherited by each
 * subclass.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

public class CompositeOutput extends Model {
  public final BooleanProperty completed = newBooleanProperty("completed");
  public final BooleanProperty successful = newBooleanProperty("successful");

  public final LongProperty progress = newLongProperty("progress");
  public final LongProperty total = newLongProperty("total");
  public final StringProperty progressMessage = newStringProperty("progress_message");
}
